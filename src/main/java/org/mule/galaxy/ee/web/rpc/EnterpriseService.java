package org.mule.galaxy.ee.web.rpc;

import com.google.gwt.user.client.rpc.RemoteService;

import org.mule.galaxy.web.client.RPCException;

/**
 * Licence service, at ../handler/enterprise.rpc.
 */
public interface EnterpriseService extends RemoteService
{
    /**
     * @return the licence in force: trial or not, and its days left.
     */
    LicenseInfo getLicenseInfo() throws RPCException;
}
