/*
 * Shows the name and status of the server with the portlet's server id. doRefresh fetches that
 * server and setTableValues writes it into the two value labels, while updateServer writes a
 * server already at hand without a call. The settings form lists the servers from the server
 * service and saves the chosen id as the definition's server id. Validating and saving read the
 * combo, so renderConfiguration must run first.
 */
package com.garletia.console.client.dashboard.portlet;

import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.server.ServerUIUtil;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;
import com.google.gwt.user.client.ui.Label;

import org.mule.galaxy.ee.common.dto.AbstractServer;
import org.mule.galaxy.ee.common.rpc.ServerServiceAsync;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * Summary of one server: its name and status, and the rows a product adds. On a dashboard its
 * setting is the server.
 */
public class ServerOverviewPortlet extends AbstractDashboardPortlet {

    /**
     * These initializers run while the object is being constructed, so an override of
     * getDefaultLabel runs before a subclass's own fields are set.
     */
    private final Label name = getDefaultLabel("SERVER_OVERVIEW_PORTLET_NAME_ID");
    private final Label status = getDefaultLabel("SERVER_OVERVIEW_PORTLET_STATUS_ID");
    /**
     * Null until renderConfiguration creates it.
     */
    private ComboBox<ModelData> serverCombo;

    public ServerOverviewPortlet(AbstractConsoleModule consoleModule, PortletDefinition portletDefinition,
                                 PortletDefinitionType portletDefinitionType, String serverId) {
        super(consoleModule, portletDefinition, portletDefinitionType, serverId);
    }

    /**
     * @return an empty value label with that element id.
     */
    protected Label getDefaultLabel(String id) {
        Label label = new Label();
        WidgetHelper.cellLabel(label, id);
        return label;
    }

    @Override
    protected ContentPanel getRenderPanel() {
        ContentPanel panel = super.getRenderPanel();
        TableLayout layout = new TableLayout(2);
        layout.setCellPadding(2);
        LayoutContainer c = new LayoutContainer(layout);
        c.add(WidgetHelper.leftColumnLabel("Name:", "SERVER_OVERVIEW_PORTLET_LABEL_NAME_ID"));
        c.add(name);
        c.add(WidgetHelper.leftColumnLabel("Status:", "SERVER_OVERVIEW_PORTLET_LABEL_STATUS_ID"));
        c.add(status);
        // Subclass rows are added before the first refresh, so setTableValues overrides can
        // already fill them.
        appendSummaryFields(c);
        panel.add(c);
        doRefresh();
        return panel;
    }

    /**
     * Adds a product's rows (label, value) below name and status.
     */
    protected void appendSummaryFields(LayoutContainer c) {
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void doRefresh() {
        // No call is made without a server id; the labels keep their old text and a message is set
        // instead.
        if (getServerId() == null) {
            setMessage("No server is selected.");
            return;
        }
        ServerServiceAsync service = getConsoleModule().getServerService();
        service.getServer(getServerId(), new AbstractCallback<AbstractServer>(this) {
            @Override
            public void onCallSuccess(AbstractServer server) {
                // Subclasses extend setTableValues to fill their own rows from the same server.
                setTableValues(server);
            }
        });
    }

    /**
     * Shows the server's values in the rows.
     */
    protected void setTableValues(AbstractServer server) {
        name.setText(server.getName());
        status.setText(ServerUIUtil.getStatusText(server));
    }

    /**
     * Shows the server as it is now, such as after a status check.
     */
    public void updateServer(AbstractServer server) {
        // Reuses setTableValues, so the rows change the same way as after a refresh, without
        // asking the service.
        setTableValues(server);
    }

    @Override
    public boolean hasConfiguration() {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void renderConfiguration(LayoutContainer form) {
        serverCombo = createComboBox("Server", "PORTLET_CONFIG_SERVER_ID");
        ServerServiceAsync service = getConsoleModule().getServerService();
        service.getServers("all", 0, -1, new AbstractCallback<PagingLoadResult<AbstractServer>>(this) {
            @Override
            public void onCallSuccess(PagingLoadResult<AbstractServer> result) {
                for (AbstractServer server : result.getData()) {
                    addChoice(serverCombo, server.getId(), server.getName(), getServerId());
                }
            }
        });
        // The combo goes on the form before the servers arrive; its choices are added when the
        // call returns.
        form.add(serverCombo);
    }

    @Override
    public boolean validateConfiguration() {
        return serverCombo.validate();
    }

    @Override
    public void saveConfiguration() {
        // Saves the chosen row's id; the cast relies on that property holding a String.
        getPortletDefinition().setServerId((String) serverCombo.getValue().get("id"));
    }
}
