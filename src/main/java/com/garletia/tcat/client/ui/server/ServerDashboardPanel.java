/*
 * Dashboard for one server that adds a restart button to the base server dashboard and supplies a
 * Tcat overview portlet. The button goes on the toolbar only for users with SERVER_RESTART
 * permission, and it is enabled only when the service reports that JVM restart is allowed for this
 * server. Pressing it asks for confirmation, then calls the restart service and redraws the page
 * with doShowPage.
 */
package com.garletia.tcat.client.ui.server;

import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.core.client.GWT;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.dashboard.BaseServerDashboardPanel;
import com.garletia.console.client.dashboard.portlet.PortletDefinitionTypes;
import com.garletia.console.client.dashboard.portlet.ServerOverviewPortlet;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.tcat.Server;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.ui.dashboard.portlet.TCatServerOverviewPortlet;

import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class ServerDashboardPanel extends BaseServerDashboardPanel {
    private ToolbarButton restartBtn;
    private boolean jvmRestartEnabled;

    public ServerDashboardPanel(final TcatModule consoleModule,
                                Server server,
                                ErrorPanel errorPanel) {
        super(consoleModule, server, errorPanel);
    }

    protected ServerOverviewPortlet createBaseServerOverviewPortlet(final AbstractConsoleModule consoleModule,
                                                                    final PortletDefinition portletDefinition) {
        // The overview portlet is bound to this server's id and the status portlet type.
        return new TCatServerOverviewPortlet(consoleModule, portletDefinition,
                                             PortletDefinitionTypes.SERVER_OVERVIEW_STATUS_PORTLET, getServer().getId());
    }

    protected final TcatModule getTcatModule() {
        // The cast holds because the constructor passes a TcatModule to the base class.
        return (TcatModule) getConsoleModule();
    }

    @Override
    protected ToolBar createToolbar() {
        ToolbarButtonBar tb = new ToolbarButtonBar();
        tb.add(new FillToolItem());

        // Created before the enable check is sent, because the callback sets its state when the
        // answer arrives.
        restartBtn = new ToolbarButton("Restart Server");
        restartBtn.setToolTip(getTcatModule().getServerConstants().servers_Details_Summary_RestartBtn());

        getTcatModule().getTcatService().isJvmRestartEnabled(getServer().getId(), new AbstractCallback<Boolean>(getErrorPanel()) {

            @Override
            public void onCallSuccess(Boolean remoteJvmRestartEnabled) {
                jvmRestartEnabled = remoteJvmRestartEnabled;
                restartBtn.setEnabled(jvmRestartEnabled);
            }

            public void onCallFailure(Throwable caught) {
                // On failure the button is disabled, so no restart can be started while the
                // setting is unknown.
                restartBtn.setEnabled(false);
                GWT.log("Failed to determine if JVM Restart is enabled", null);
            }
        });

        restartBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            @Override
            public void componentSelected(ToolbarButtonEvent event) {
                warnRestartServer();

            }
        });

        // The enable check and listener are set up either way; without the permission the button
        // is never placed on the toolbar.
        if (getConsoleModule().getGalaxy().hasPermission("SERVER_RESTART")) {
            tb.add(restartBtn);
        }

        return tb;
    }

    protected void warnRestartServer() {
        Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent ce) {
                Button btn = ce.getButtonClicked();
                // Only the yes button starts the restart; any other choice just closes the box.
                if ("yes".equals(btn.getItemId())) {
                    restartServer();
                }
            }
        };
        MessageBox.confirm("Confirm", "Are you sure you want to restart the server?", l);
    }

    protected void restartServer() {
        // Disabled at once so a second click cannot send another restart while this one runs.
        restartBtn.setEnabled(false);
        progressIndicatorPopup.show();
        getTcatModule().getTcatService().restartServer(getServer().getId(), new AbstractCallback<Object>(getErrorPanel()) {
            public void onCallSuccess(Object o) {
                progressIndicatorPopup.hide();
                // The dashboard is redrawn after the call, on success and failure alike.
                doShowPage();
            }

            @Override
            public void onCallFailure(Throwable caught) {
                progressIndicatorPopup.hide();
                doShowPage();
                // Passes the error on to AbstractCallback's own handling, which was given the
                // error panel.
                super.onFailure(caught);
            }
        });
    }
}
