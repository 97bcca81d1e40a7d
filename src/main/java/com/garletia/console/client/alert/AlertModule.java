package com.garletia.console.client.alert;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

import org.mule.galaxy.ee.common.dto.AbstractServer;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.common.rpc.ServerServiceAsync;
import org.mule.galaxy.web.client.Galaxy;
import org.mule.galaxy.web.client.GalaxyModule;

/**
 * The Alerts tab: a list of the alert definitions and a form to create or edit one. The
 * application supplies its alert types through an AlertTypeRendererFactory and its servers
 * through a server service.
 */
public class AlertModule implements GalaxyModule {
    /**
     * Created once through deferred binding and shared by every module instance.
     */
    private static final AlertConstants alertConstants = (AlertConstants) GWT.create(AlertConstants.class);

    private Galaxy galaxy;
    private int tabIndex;
    private AbstractServer nullServer;
    private ServerGroup nullServerGroup;
    private ServerTypeDestination nullServerTypeDestination;
    private Class<? extends AbstractServer> serverClass;
    private ServerServiceAsync<?> serverService;
    private AlertTypeRendererFactory alertTypeRendererFactory;
    private AlertServiceAsync alertService;

    /**
     * Creates the Alerts tab and its pages when the user has VIEW_ALERTS.
     */
    public void initialize(Galaxy galaxy) {
        // Stored before the permission check, so getGalaxy works even when the tab is not created.
        this.galaxy = galaxy;
        if (!galaxy.hasPermission("VIEW_ALERTS")) {
            // Without the permission neither the tab nor the "alerts" tokens are registered.
            return;
        }
        galaxy.getPageManager().createTab("Alerts", "alerts", alertConstants.alerts_TabTip(), "TAB_HEADER_ALERTS_ID");
        AlertMenuPanel menuPanel = new AlertMenuPanel(this);
        menuPanel.createPageInfo("alerts", new AlertListPanel(this, menuPanel));
        menuPanel.createPageInfo("alerts/*", new AlertForm(this, menuPanel));
    }

    public Galaxy getGalaxy() {
        return galaxy;
    }

    public AlertServiceAsync getAlertService() {
        // The proxy is created on first use and reused afterwards.
        if (alertService == null) {
            // The RPC handler sits one level above the module base URL.
            alertService = (AlertServiceAsync) GWT.create(AlertService.class);
            ((ServiceDefTarget) alertService).setServiceEntryPoint(GWT.getModuleBaseURL() + "../handler/alert.rpc");
        }
        return alertService;
    }

    public AlertConstants getAlertConstants() {
        return alertConstants;
    }

    /**
     * The index of the Alerts tab, given by the application because tabs are shown by permission.
     */
    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    /** The "no server" entry offered first in server choices. */
    public void setNullServer(AbstractServer nullServer) {
        this.nullServer = nullServer;
    }

    public AbstractServer getNullServer() {
        // Its id is "", which the editors read as "no server chosen".
        return nullServer;
    }

    /** The "no server group" entry offered first in server group choices. */
    public void setNullServerGroup(ServerGroup nullServerGroup) {
        this.nullServerGroup = nullServerGroup;
    }

    public ServerGroup getNullServerGroup() {
        // Its id is "", which the editors read as "no group chosen".
        return nullServerGroup;
    }

    /** Names the target of an alert that watches neither a server nor a server group. */
    public void setNullServerTypeDestination(ServerTypeDestination nullServerTypeDestination) {
        this.nullServerTypeDestination = nullServerTypeDestination;
    }

    public ServerTypeDestination getNullServerTypeDestination() {
        return nullServerTypeDestination;
    }

    /** The application's server bean class, used to show its servers in combo boxes. */
    public void setServerClass(Class<? extends AbstractServer> serverClass) {
        this.serverClass = serverClass;
    }

    public Class<? extends AbstractServer> getServerClass() {
        return serverClass;
    }

    /**
     * Must be set before an alert editor renders, which loads servers and groups through it.
     */
    public void setServerService(ServerServiceAsync<?> serverService) {
        this.serverService = serverService;
    }

    public ServerServiceAsync<?> getServerService() {
        return serverService;
    }

    /**
     * Must be set before the list page is shown, because every row looks up its type through it.
     */
    public void setAlertTypeRendererFactory(AlertTypeRendererFactory alertTypeRendererFactory) {
        this.alertTypeRendererFactory = alertTypeRendererFactory;
    }

    public AlertTypeRendererFactory getAlertTypeRendererFactory() {
        return alertTypeRendererFactory;
    }
}
