package com.garletia.console.client.dashboard;

import com.garletia.console.portlet.PortletDefinition;
import com.google.gwt.user.client.rpc.RemoteService;

import java.util.List;

import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.ServerHealthPortletInfo;
import org.mule.galaxy.web.client.RPCException;

/**
 * Keeps the current user's dashboard portlets and supplies the data of the built-in portlets.
 */
public interface DashboardService extends RemoteService {

    /**
     * @return the user's portlets in the order they were added; a new user gets a default set.
     */
    List<PortletDefinition> getPortlets() throws RPCException;

    /**
     * @return the portlet as stored, with its new id.
     */
    PortletDefinition addPortlet(PortletDefinition portlet) throws RPCException;

    /**
     * Replaces the stored portlet with the same id.
     */
    void updatePortlet(PortletDefinition portlet) throws RPCException;

    /**
     * Removes the stored portlet with that id, the one addPortlet returned. DashboardPanel takes
     * the portlet off the screen only after this call succeeds.
     */
    void removePortlet(String portletId) throws RPCException;

    /**
     * @return every registered server with its health.
     */
    ServerHealthPortletInfo getServerHealthPortletInfo() throws RPCException;

    /**
     * @return the deployments whose latest version targets the server, or all when serverId is
     *         null.
     */
    List<Deployment> getDeployments(String serverId) throws RPCException;
}
