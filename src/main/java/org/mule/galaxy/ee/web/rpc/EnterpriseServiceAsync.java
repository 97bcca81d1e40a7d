/*
 * Client-side async call that delivers the current LicenseInfo to its callback.
 */
package org.mule.galaxy.ee.web.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Async half of EnterpriseService.
 */
public interface EnterpriseServiceAsync
{
    void getLicenseInfo(AsyncCallback<LicenseInfo> callback);
}
