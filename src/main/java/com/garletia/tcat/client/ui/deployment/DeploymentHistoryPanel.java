/*
 * Shows the version history of one deployment as a grid, newest first, and lets non-successful
 * versions be expanded to show per-server artifact errors and older versions be restored. showPage
 * reads the deployment id and an optional version id from the page parameters, then loads the
 * deployment and passes it to loadHistory. loadHistory builds the store, columns, row expander and
 * click handling. Expanding a row fetches its report through fetchReport, and updateExpandedRow
 * writes the errors into the row model and refreshes it. Restoring goes through a confirmation box
 * and then rollback, after which the browser history moves to the new version's page.
 */
package com.garletia.tcat.client.ui.deployment;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.core.XTemplate;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.RowExpanderEvent;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.store.StoreSorter;
import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.dto.ApplicationRef;
import com.garletia.tcat.dto.DeploymentSummary;
import com.garletia.tcat.dto.ServerDeploySummary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentStatus;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;
import org.mule.galaxy.ee.common.ui.RefreshableRowExpander;
import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractShowable;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.client.ui.renderer.IterableCellRenderer;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class DeploymentHistoryPanel extends AbstractShowable {

    /**
     * State shared across the callbacks: historyStore and expander are rebuilt by every
     * loadHistory call, and expandedRows holds the row indexes this panel has expanded by cell
     * click.
     */
    private TcatModule tcatModule;
    private FlowPanel panel;
    private String deploymentId;
    private final ErrorPanel errorPanel;
    private String deploymentVersionId;
    private ListStore<BeanModel> historyStore;
    private RefreshableRowExpander expander;
    private List<Integer> expandedRows;

    public DeploymentHistoryPanel(TcatModule tcatModule, ErrorPanel errorPanel) {
        this.tcatModule = tcatModule;
        this.errorPanel = errorPanel;
        this.panel = new FlowPanel();
        initWidget(panel);
    }

    @Override
    public void showPage(List<String> params) {
        // Each call rebuilds the page from scratch: the flow panel is cleared before the help
        // panel is added, and the history grid is appended once the deployment arrives.
        super.showPage(params);

        ContentPanel contentPanel = new PaddedContentPanel();
        contentPanel.setTopComponent(new InlineHelpPanel(tcatModule.getDeploymentConstants().deploy_VersionHstry_Tip()));

        // The first parameter is the deployment id and the optional third is a version id to
        // preselect; the second is not read here.
        deploymentId = params.get(0);
        if (params.size() >= 3) {
            this.deploymentVersionId = params.get(2);
        } else {
            this.deploymentVersionId = null;
        }
        
        panel.clear();
        panel.add(contentPanel);

        // Load the deployment and its version history
        TcatServiceAsync svc = tcatModule.getTcatService();
        // The boolean argument is passed as true; loadHistory reads the deployment's versions with
        // actions and its latest version.
        svc.getDeployment(deploymentId, true, new AbstractCallback<Deployment>(errorPanel) {
            public void onCallSuccess(Deployment deployment) {
                loadHistory(deployment);
            }
        });
    }

    /**
     * Fetches the deployment report for one version id and fills the expanded row at rowIndex when
     * it arrives.
     */
    protected void fetchReport(final int rowIndex, String id) {
        TcatServiceAsync svc = tcatModule.getTcatService();
        svc.getDeploymentReport(id, new AbstractCallback<DeploymentSummary>(errorPanel) {
            public void onCallSuccess(DeploymentSummary report) {
                updateExpandedRow(rowIndex, report);
            }
        });
    }

    /**
     * Turns each server summary's artifact errors into one HTML div per error, as "server:
     * artifact: message", and stores the result in the row's artifactErrors property for the
     * expander template.
     */
    private void updateExpandedRow(int rowIndex, DeploymentSummary report) {
        BeanModelFactory factory = BeanModelLookup.get().getFactory(ServerDeploySummary.class);
        List<BeanModel> serverSummary = factory.createModel(report.getStatuses());
        ModelData m = historyStore.getAt(rowIndex);

        StringBuilder errors = new StringBuilder();
        for (BeanModel msum : serverSummary) {
            ServerDeploySummary sum = msum.getBean();
            Map<String, String> artifactErrors = sum.getArtifactErrors();
            if (artifactErrors != null) { 
                for (Map.Entry<String, String> e : artifactErrors.entrySet()) {
                    errors.append("<div class=\"deployment-row-report\">")
                          .append(htmlText(sum.getServer().getName()))
                          .append(": ")
                          .append(htmlText(getArtifactName(report, e.getKey())))
                          .append(": ")
                          .append(htmlText(e.getValue()))
                          .append("</div>");
                }
            }
        }

        // "No errors." appears only when the report has no server summaries at all; servers with
        // no artifact errors give an empty string.
        if (serverSummary.size() == 0) {
            m.set("artifactErrors", "No errors.");
        } else {
            m.set("artifactErrors", errors.toString());
        }
        
        // Re-renders the expanded body so the "Loading..." text set before expansion is replaced.
        expander.updateRow(rowIndex);
    }

    /**
     * Every value goes through String.valueOf and then HTML encoding, so names and messages appear
     * as literal text inside the div markup instead of being parsed as HTML.
     */
    private static String htmlText(Object value) {
        return Format.htmlEncode(String.valueOf(value));
    }

    /**
     * Builds the history grid for the given deployment; the column order set here fixes the column
     * indexes used by the cell click handler.
     */
    public void loadHistory(final Deployment deployment) {
        expandedRows = new ArrayList<Integer>();
        // Add applications history panel
        historyStore = new ListStore<BeanModel>();
        historyStore.setMonitorChanges(true);
        historyStore.setStoreSorter(new StoreSorter<BeanModel>() {

            @Override
            public int compare(Store<BeanModel> store, BeanModel m1,
                BeanModel m2, String property) {
                // Dates are compared directly with Date.compareTo; any other sort property falls
                // back to the default comparison.
                if ("date".equals(property)) {
                    Date date1 = m1.get("date");
                    Date date2 = m2.get("date");
                    return date1.compareTo(date2);
                }

                return super.compare(store, m1, m2, property);
            }
        });

        historyStore.setSortField("date");
        historyStore.setSortDir(Style.SortDir.DESC);
        // Sort field and direction are set before the models are added, with firing turned off
        // during the bulk add and on again after it. Newest versions come first.
        historyStore.setFiresEvents(false);

        BeanModelFactory factory = BeanModelLookup.get().getFactory(DeploymentVersion.class);
        historyStore.add(factory.createModel(deployment.getVersionsWithActions()));
        historyStore.setFiresEvents(true);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        // Columns in order are row number 0, expander 1, date 2, last action 3, status 4,
        // applications 5, servers 6 and restore 7; restore exists only with the DEPLOYMENT_MODIFY
        // permission.
        RowNumberer r = new RowNumberer();

        configs.add(r);

        expander = new RefreshableRowExpander();
        expander.setFiresEvents(true);
        // Before each expansion the row shows "Loading..." and its report is requested by the
        // model's id and row index.
        expander.addListener(Events.BeforeExpand, new Listener<RowExpanderEvent>() {
            public void handleEvent(RowExpanderEvent event) {
                ModelData m = event.getModel();
                m.set("artifactErrors", "Loading...");
                
                String id = m.get("id");
                
                int index = event.getRowIndex();
                fetchReport(index, id);
            }
        });
        XTemplate tpl = XTemplate.create("{artifactErrors}");
        expander.setTemplate(tpl);
        
        // The expander's own renderer is kept so that non-successful rows still get the normal
        // expand control.
        final GridCellRenderer<ModelData> originalRowExpanderRenderer = expander.getRenderer();
        expander.setRenderer(new GridCellRenderer<ModelData>() {

            @Override
            public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex, ListStore<ModelData> store,
                                 Grid<ModelData> grid) {
                DeploymentVersion dep = ((BeanModel)model).getBean();
                
                // Successful versions render no expand control, and the cell click handler below
                // does not expand them either.
                if (!dep.getStatus().equals(DeploymentStatus.SUCCESSFUL)) {
                    return originalRowExpanderRenderer.render(model, property, config, rowIndex, colIndex, store, grid);
                } else {
                    // Never enable
                    return null;
                }
            }});
        configs.add(expander);
        

        ColumnConfig date = new ColumnConfig("date", "Date", 180);
        configs.add(date);

        ColumnConfig lastConfig = new ColumnConfig("lastAction", "Last Action", 80);
        
        lastConfig.setRenderer(new GridCellRenderer<ModelData>() {
            public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<ModelData> store, Grid<ModelData> grid) {
                // Maps the action names to display words; any other value, including none, shows
                // as empty.
                String val = model.get(property);
                if ("DEPLOY".equals(val)) {
                    return "Deploy";
                } else if ("UNDEPLOY".equals(val)) {
                    return "Undeploy";
                } else if ("REDEPLOY".equals(val)) {
                    return "Redeploy";
                } else {
                    return "";
                }
            }
                        
        });
        configs.add(lastConfig);
        
        ColumnConfig status = new ColumnConfig("status", "Status", 80);
        configs.add(status);

        ColumnConfig apps = new ColumnConfig("applications", "Applications", 180);
        apps.setRenderer(new IterableCellRenderer());
        configs.add(apps);

        ColumnConfig servers = new ColumnConfig("serverNames", "Servers", 120);
        servers.setRenderer(new IterableCellRenderer());
        configs.add(servers);
        
        // The restore column is added only for users with DEPLOYMENT_MODIFY; without it the grid
        // has seven columns and index 7 never occurs.
        if (tcatModule.getGalaxy().hasPermission("DEPLOYMENT_MODIFY")) {
            // Restore image
            ColumnConfig restore = new ColumnConfig("restore", "Restore", 50);
            restore.setAlignment(Style.HorizontalAlignment.CENTER);
            restore.setRenderer(new GridCellRenderer<ModelData>() {
                @Override
                public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex,
                                     ListStore<ModelData> store, Grid<ModelData> grid) {
                    DeploymentStatus status = model.get("status");
                    // The restore icon appears on every version except the deployment's latest one
                    // and failed ones; other rows get a 16 by 16 blank image so cells keep their
                    // size.
                    if (!deployment.getLatest().getId().equals(model.get("id")) 
                        && !status.equals(DeploymentStatus.FAILED)) {
                        return WidgetHelper.restoreImage("Restore this Deployment");
                    } else {
                        return WidgetHelper.clearPixel("16", "16", null);
                    }
                }
            });
            configs.add(restore);
        }

        ColumnModel columnModel = new ColumnModel(configs);

        ContentPanel historyPanel = new PaddedContentPanel();
        historyPanel.setBodyBorder(false);
        historyPanel.setHeaderVisible(false);
        historyPanel.setButtonAlign(Style.HorizontalAlignment.CENTER);
        historyPanel.setAutoWidth(true);

        BasicGrid<BeanModel> historyGrid = new BasicGrid<BeanModel>(historyStore, columnModel);
        historyGrid.setAutoExpandColumn("date");
        historyGrid.setAutoHeight(true);
        historyGrid.addPlugin(expander);
        historyGrid.addPlugin(r);

        historyGrid.addListener(Events.CellClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                GridEvent ge = (GridEvent)be;
                BeanModel model = historyStore.getAt(ge.getRowIndex());
                final DeploymentVersion dep = model.getBean();
                
                // Column 7 is the restore column
                if (ge.getColIndex() == 7) {
                    if (!deployment.getLatest().getId().equals(dep.getId()) && !dep.getStatus().equals(DeploymentStatus.FAILED)) {
                        confirmRestore(dep);
                    }
                } else if (!dep.getStatus().equals(DeploymentStatus.SUCCESSFUL)) {
                    int row = ge.getRowIndex();
                    // expandedRows toggles expansion per row index; Integer.valueOf makes remove
                    // drop the matching value rather than the element at that position.
                    if (!expandedRows.contains(row)) {
                        expandedRows.add(row);
                        expander.expandRow(row);
                    } else {
                        expandedRows.remove(Integer.valueOf(row));
                        expander.collapseRow(row);
                    }
                }
            }
        });
        
        historyPanel.add(historyGrid);

        panel.add(historyPanel);
        
        // Preselects the version named in the page parameters; when no model matches, nothing is
        // selected.
        if (deploymentVersionId != null) {
            for (BeanModel model : historyStore.getModels()) {
                if (deploymentVersionId.equals(model.get("id"))) {
                    historyGrid.getSelectionModel().setSelection(Arrays.asList(model));
                }
            }
        }
    }

    /**
     * Restores only after the user presses the confirmation box's "yes" button.
     */
    protected void confirmRestore(final DeploymentVersion dep) {
        Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {

            public void handleEvent(MessageBoxEvent ce) {
                Button btn = ce.getButtonClicked();
                if ("yes".equals(btn.getItemId())) {
                    restoreTo(dep);
                }
            }
        };
        
        MessageBox.confirm("Confirm", "Are you sure you want to restore this deployment?", l);        
    }
  
    protected void restoreTo(final DeploymentVersion dep) {
        final TcatServiceAsync svc = tcatModule.getTcatService();
        // The progress indicator is hidden on both success and failure before the outcome is
        // reported.
        this.progressIndicatorPopup.show();
        svc.rollback(dep.getId(), new AbstractCallback<String>(errorPanel) {
            

            public void onCallFailure(Throwable caught) {
                DeploymentHistoryPanel.this.progressIndicatorPopup.hide();
                super.onFailure(caught);
            }

            @Override
            public void onCallSuccess(String newVersionId) {
                DeploymentHistoryPanel.this.progressIndicatorPopup.hide();
                CommonUIUtil.infoDisplay("Restore was successful.");
                // Rollback returns the id of a newly created version, and the browser history
                // moves to that version's deployment page.
                History.newItem("deployment/" + newVersionId);
            }
        });
    }

    /**
     * Returns "name [version]" for the application whose id matches, for example "shop [1.2]", or
     * an empty string when no application in the report's version has that id.
     */
    protected Object getArtifactName(DeploymentSummary report, String artifactId) {
        DeploymentVersion dv = report.getDeploymentVersion();
        for (ApplicationRef a : dv.getApplications()) {
            if (artifactId.equals(a.getId())) return a.getName() + " [" + a.getVersion() + "]";
        }
        
        return "";
    }


    /**
     * Collects the ids of the checked rows in selection order, also removing each row from the
     * store when remove is true.
     */
    protected ArrayList<String> getSelectedDeploymentIds(ListStore<BeanModel> store,
                                                         CheckBoxSelectionModel<BeanModel> sm,
                                                         boolean remove) {
        List<BeanModel> selected = sm.getSelectedItems();
        ArrayList<String> ids = new ArrayList<String>();
        for (BeanModel d : selected) {
            ids.add((String) d.get("id"));
            if (remove) {
                store.remove(d);
            }
        }
        return ids;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public void setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
    }

}
