package com.garletia.console.client.dashboard.portlet;

/**
 * A portlet that shows data of every server, so the dashboard shows it only to users holding its
 * permission.
 */
public interface GlobalDashboardPortlet {

    /**
     * The permission a user must hold to see the portlet.
     */
    String getRequiredPermission();
}
