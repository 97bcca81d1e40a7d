/*
 * doRefresh asks the dashboard service for the deployments of the portlet's server id and rebuilds
 * the shared store from the reply, turning each deployment into a row with toModel. The grid is
 * built in getRenderPanel, which also starts the first load. A click in the name column moves the
 * browser history to that deployment.
 */
package com.garletia.console.client.dashboard.portlet;

import com.extjs.gxt.ui.client.data.BaseModelData;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;
import com.google.gwt.user.client.History;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * The deployments with their applications, servers and status; with a server id only those
 * targeting that server. A deployment's name opens it.
 */
public class DeploymentStatusPortlet extends AbstractDashboardPortlet {

    /**
     * Shared by the grid and the refresh callback; each successful refresh replaces all its rows.
     */
    private final ListStore<ModelData> store = new ListStore<ModelData>();

    public DeploymentStatusPortlet(AbstractConsoleModule consoleModule, PortletDefinition portletDefinition,
                                   PortletDefinitionType portletDefinitionType, String serverId) {
        super(consoleModule, portletDefinition, portletDefinitionType, serverId);
    }

    @Override
    protected ContentPanel getRenderPanel() {
        ContentPanel panel = super.getRenderPanel();
        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
        ColumnConfig name = new ColumnConfig("name", "Deployment", 120);
        name.setRenderer(new FauxLinkRenderer());
        columns.add(name);
        // Subclasses can rename this header through getApplicationColumnLabel. Its key stays
        // applications, which is also the auto-expand column.
        columns.add(new ColumnConfig("applications", getApplicationColumnLabel(), 150));
        columns.add(new ColumnConfig("servers", "Servers", 120));
        columns.add(new ColumnConfig("status", "Status", 80));
        final BasicGrid<ModelData> grid = new BasicGrid<ModelData>(store, new ColumnModel(columns));
        grid.setId("DEPLOYMENT_STATUS_PORTLET_GRID_ID");
        grid.setAutoExpandColumn("applications");
        grid.addListener(Events.CellClick, new Listener<GridEvent<ModelData>>() {
            public void handleEvent(GridEvent<ModelData> event) {
                // Column 0 is the name column because it is added first; reordering the columns
                // would change which one navigates.
                if (event.getColIndex() == 0) {
                    // The token uses the row's hidden id, not its shown name: a deployment with id
                    // 42 gives "deployment/42".
                    History.newItem("deployment/" + store.getAt(event.getRowIndex()).get("id"));
                }
            }
        });
        panel.add(grid);
        // Loads the rows as soon as the panel is built, not only on a later refresh.
        doRefresh();
        return panel;
    }

    /**
     * @return the header of the applications column.
     */
    protected String getApplicationColumnLabel() {
        return "Applications";
    }

    @Override
    protected void doRefresh() {
        getConsoleModule().getDashboardService().getDeployments(getServerId(),
            new AbstractCallback<List<Deployment>>(this) {
                @Override
                public void onCallSuccess(List<Deployment> deployments) {
                    // Cleared only when the call succeeds, so a failed refresh leaves the old rows
                    // in place.
                    store.removeAll();
                    for (Deployment deployment : deployments) {
                        store.add(toModel(deployment));
                    }
                }
            });
    }

    private static ModelData toModel(Deployment deployment) {
        StringBuilder applications = new StringBuilder();
        StringBuilder servers = new StringBuilder();
        // Applications and servers come only from the latest version; a deployment without one
        // gets empty columns.
        DeploymentVersion latest = deployment.getLatest();
        if (latest != null && latest.getApplications() != null) {
            for (ApplicationDescriptor application : latest.getApplications()) {
                // The separator goes before every name except the first, so applications A and B
                // give "A, B".
                applications.append(applications.length() > 0 ? ", " : "").append(application.getName());
            }
        }
        if (latest != null && latest.getServerNames() != null) {
            for (String server : latest.getServerNames()) {
                servers.append(servers.length() > 0 ? ", " : "").append(server);
            }
        }
        BaseModelData model = new BaseModelData();
        // Kept for the click handler; no column shows it.
        model.set("id", deployment.getId());
        model.set("name", deployment.getName());
        model.set("applications", applications.toString());
        model.set("servers", servers.toString());
        model.set("status", deployment.getStatusText());
        return model;
    }
}
