/*
 * Declares the asynchronous form of each DashboardService call. Each method takes the same
 * arguments plus a callback, which receives the result, or Void when there is none, instead of
 * returning a value or throwing.
 */
package com.garletia.console.client.dashboard;

import com.garletia.console.portlet.PortletDefinition;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.ServerHealthPortletInfo;

/**
 * Client-side twin of DashboardService.
 */
public interface DashboardServiceAsync {

    void getPortlets(AsyncCallback<List<PortletDefinition>> callback);

    void addPortlet(PortletDefinition portlet, AsyncCallback<PortletDefinition> callback);

    void updatePortlet(PortletDefinition portlet, AsyncCallback<Void> callback);

    void removePortlet(String portletId, AsyncCallback<Void> callback);

    void getServerHealthPortletInfo(AsyncCallback<ServerHealthPortletInfo> callback);

    void getDeployments(String serverId, AsyncCallback<List<Deployment>> callback);
}
