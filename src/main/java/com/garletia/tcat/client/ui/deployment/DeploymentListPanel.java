/*
 * Shows a pageable, filterable grid of deployments and lets the user create, deploy, undeploy,
 * redeploy or delete the selected ones through the Tcat service. showPage stores an optional
 * status filter, doShowPage builds the heading, loader, store, columns and toolbar and starts a
 * repeating timer, and hidePage cancels that timer. Each timer tick fetches the current page again
 * with the same filter and merges it into the existing store, updating rows in place rather than
 * clearing and reloading. Action buttons mark the selected rows as in progress locally before
 * calling the service, and deletion asks for confirmation first.
 */
package com.garletia.tcat.client.ui.deployment;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Info;
import com.extjs.gxt.ui.client.widget.InfoConfig;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlowPanel;
import com.garletia.console.client.server.ServerUIUtil;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.TcatServiceAsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentStatus;
import org.mule.galaxy.ee.common.ui.DeploymentStatusCellRenderer;
import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.ee.web.client.Galaxy;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.field.SearchStoreFilterField;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractShowable;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.client.ui.renderer.IterableCellRenderer;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class DeploymentListPanel extends AbstractShowable {

    private FlowPanel panel;
    /**
     * Checkbox column model that drives both the enabled state of the action buttons and the ids
     * sent to the service.
     */
    private CheckBoxSelectionModel<BeanModel> selectionModel;
    private ErrorPanel errorPanel;

    private ToolbarButton undeployBtn;
    private ToolbarButton deployBtn;
    private ToolbarButton deleteBtn;
    private ToolbarButton redeployBtn;
    /**
     * Created in doShowPage; refreshAndMerge reads its last load config, so a refresh is only
     * meaningful after the first load.
     */
    private BasePagingLoader loader;
    /**
     * Holds one BeanModel per Deployment; the merge, delete and status updates all edit it in
     * place and then commit.
     */
    private ExtendedListStore<BeanModel> store;

    // Viewable filter.  Examples: "status:deployed", etc.
    private String statusFilter;

    /**
     * Started on every doShowPage and cancelled on hidePage, so polling only happens while the
     * page is visible.
     */
    private GridRefreshTimer gridRefreshTimer = new GridRefreshTimer();

    private TcatModule tcatModule;
    private BasicGrid<BeanModel> deploymentGrid;
    private Galaxy galaxy;
    

    /**
     * Only wraps an empty FlowPanel here; the grid is built each time the page is shown, because
     * doShowPage clears and refills this panel.
     */
    public DeploymentListPanel(TcatModule tcatModule, ErrorPanel errorPanel) {
      super();
      this.tcatModule = tcatModule;
      this.errorPanel = errorPanel;
      galaxy = tcatModule.getGalaxy();

      panel = new FlowPanel();
      initWidget(panel);
    }

    /**
     * Static, so the count is shared by every instance of this panel, not kept per panel.
     */
    private static volatile int runningRefresh = 0;

    /**
     * Polls the server for the visible page; it does nothing until doShowPage has created the
     * loader.
     */
    private class GridRefreshTimer extends Timer {
      @Override
      public void run() {
          if (loader != null) {
              // Skips this tick while the shared counter shows another refresh is running.
              if (runningRefresh > 0) {
                  return;
              }
              runningRefresh++;

              refreshAndMerge();

              runningRefresh--;
          }
      }
    }

    /**
     * Re-requests the same page the grid last loaded by reusing the offset and limit of the
     * loader's last config, together with the current status filter. For example, after showing
     * the second page of 500 rows, it asks for offset 500 and limit 500. The answer is merged
     * instead of reloaded.
     */
    public void refreshAndMerge() {
        final TcatServiceAsync svc = tcatModule.getTcatService();
        PagingLoadConfig config = (PagingLoadConfig) loader.getLastConfig();
        svc.searchDeployments(statusFilter, config.getOffset(), config.getLimit(),
                new AbstractCallback<PagingLoadResult<Deployment>>(errorPanel) {
            @Override
            public void onCallSuccess(PagingLoadResult<Deployment> deployments) {
                mergeDeployments(deployments);
            }
        });
    }

    /**
     * Reconciles the store with one fetched page. Server deployments are indexed by id. Each
     * stored row whose id is in the page gets its status, last action and reconciled flag copied
     * over, and rows missing from the page are removed. Page entries not matched to a row are
     * added. Example: store A,B and page B,C give A removed, B updated, C added.
     */
    protected void mergeDeployments(PagingLoadResult<Deployment> deployments) {
        HashMap<String, Deployment> deploymentMap = new HashMap<String, Deployment>();
        for (Deployment d : deployments.getData()) {
            deploymentMap.put(d.getId(), d);
        }
        List<Deployment> found = new ArrayList<Deployment>();

        // do updates, track found deployments
        for (BeanModel model : store.getAllModels()) {
            Deployment deployment = model.getBean();

            Deployment merge = deploymentMap.get(deployment.getId());

            if (merge != null) {
                deployment.setStatus(merge.getStatus());
                deployment.setLastAction(merge.getLastAction());
                deployment.getLatest().setStatus(merge.getLatest().getStatus());
                deployment.getLatest().setStatus(merge.getLatest().getStatus());
                deployment.getLatest().setLastAction(merge.getLatest().getLastAction());
                deployment.setReconciled(merge.isReconciled());

                store.update(model);
                // Records the map's own instance, so the contains check in the add loop matches it
                // without relying on how Deployment defines equality.
                found.add(merge);
            } else {
                store.remove(model);
            }
        }

        // do adds
        for (Deployment newDeployment : deploymentMap.values()) {
            if (!found.contains(newDeployment)) {
                // Wraps the new DTO in a BeanModel with the shared factory so it exposes the same
                // properties the columns read.
                store.add(deploymentBeanFactory.createModel(newDeployment));
                deploymentMap.put(newDeployment.getId(), newDeployment);
            }
        }

        // Commits the updates, removals and additions made above in a single step.
        store.commitChanges();
    }


    /**
     * Takes the first page parameter as the status filter, for example "status:failed"; with no
     * parameters the filter is empty and every deployment is listed.
     */
    @Override
    public void showPage(List<String> params) {
        statusFilter = "";

        if (params.size() > 0) {
            statusFilter = params.get(0);
        }

        super.showPage(params);
    }

    /**
     * Stops the polling timer so no refresh runs against a panel that is not shown.
     */
    @Override
    public void hidePage() {
        super.hidePage();

        gridRefreshTimer.cancel();
    }

    /**
     * Rebuilds the whole view on each show: heading, paging loader, store, columns, toolbar and
     * grid, then starts polling.
     */
    @Override
    public void doShowPage() {
        super.doShowPage();

        panel.clear();

        ContentPanel content = new FullContentPanel();

        // Maps the known filters to headings; a non-empty filter that matches none of them leaves
        // the heading unset, and an empty or null filter shows "All Deployments".
        if (statusFilter != null && !"".equals(statusFilter)) {
            if ("status:deployed".equals(statusFilter)) {
                content.setHeading("Deployed");
            } else if ("status:undeployed".equals(statusFilter)) {
                content.setHeading("Undeployed");
            } else if ("status:failed".equals(statusFilter)) {
                content.setHeading("Failed");
            } else if ("status:inprocess".equals(statusFilter)) {
                content.setHeading("In Progress");
            }
        } else {
            content.setHeading("All Deployments");
        }

        final TcatServiceAsync svc = tcatModule.getTcatService();

        // setup model and store
        RpcProxy<PagingLoadResult<Deployment>> proxy = new RpcProxy<PagingLoadResult<Deployment>>() {
          @Override
          protected void load(Object loadConfig, AsyncCallback<PagingLoadResult<Deployment>> callback) {
              PagingLoadConfig config = (PagingLoadConfig)loadConfig;
              svc.searchDeployments(statusFilter, config.getOffset(), config.getLimit(), callback);
          }
        };
        final BeanModelReader reader = new BeanModelReader();
        loader = new BasePagingLoader(proxy, reader);
        // Remote sort is off, so the name sort set below is applied on the client to the rows of
        // the current page only.
        loader.setRemoteSort(false);

        // sort by default
        loader.setSortField("name");
        loader.setSortDir(Style.SortDir.ASC);
        // The RPC reply is asynchronous, so it arrives after the store below has been attached to
        // this loader.
        loader.load();
        
        store = new ExtendedListStore<BeanModel>(loader);
        store.setMonitorChanges(true);
        
        // Setup paging toolbar
        final PagingToolBar toolBar = new PagingToolBar(500);
        toolBar.bind(loader);
        toolBar.setShowToolTips(true);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        selectionModel = new CheckBoxSelectionModel<BeanModel>();
        selectionModel.bind(store);
        // Enables the action buttons when at least one row is checked and disables them when the
        // selection is empty.
        selectionModel.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {
          
            public void selectionChanged(SelectionChangedEvent<BeanModel> se) {
                List<BeanModel> sel = se.getSelection();
                toggleToolbarButtons(sel.size() > 0);
            }
          
        });
        configs.add(selectionModel.getColumn());

        // Narrow, untitled column whose cell content comes from the reconciliation status of the
        // wrapped Deployment bean.
        final ColumnConfig reconciledConfig = new ColumnConfig("reconciled", 23);
        reconciledConfig.setAlignment(Style.HorizontalAlignment.CENTER);
        reconciledConfig.setRenderer(new GridCellRenderer<BeanModel>() {

            public Object render(BeanModel deployment, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid) {
                return ServerUIUtil.renderReconciliationStatus((Deployment) deployment.getBean());
            }
        });
        configs.add(reconciledConfig);

        ColumnConfig sname = new ColumnConfig("name", "Name", 100);
        sname.setRenderer(new FauxLinkRenderer());
        configs.add(sname);

        // Nested property path into the latest version; IterableCellRenderer is used because the
        // value holds several entries.
        ColumnConfig apps = new ColumnConfig("latest.applications", "Web Applications", 180);
        apps.setRenderer(new IterableCellRenderer());
        configs.add(apps);

        ColumnConfig servers = new ColumnConfig("latest.serverNames", "Servers", 170);
        servers.setRenderer(new IterableCellRenderer());
        configs.add(servers);

        ColumnConfig status = new ColumnConfig("status", "Status", 130);
        status.setRenderer(new DeploymentStatusCellRenderer());
        configs.add(status);

        ColumnConfig modDate = new ColumnConfig("latest.date", "Last Modified", 180);
        // Returns the raw property value with no formatting.
        modDate.setRenderer(new GridCellRenderer<ModelData>() {
          public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex,
              ListStore<ModelData> store, Grid<ModelData> grid) {
            return model.get(property);
          }
        });
        configs.add(modDate);

        ColumnModel columnModel = new ColumnModel(configs);


        content.setTopComponent(new InlineHelpPanel(tcatModule.getDeploymentConstants().deploy_Tip(), 15));
        ToolBar buttonBar = createButtonBar();
        content.add(buttonBar);
        // Buttons start disabled because nothing is selected yet; createButtonBar must run first
        // because this call uses all four button fields.
        toggleToolbarButtons(false);

        deploymentGrid = new BasicGrid<BeanModel>(store, columnModel);
        deploymentGrid.setAutoExpandColumn("name");
        deploymentGrid.addPlugin(selectionModel);
        deploymentGrid.setSelectionModel(selectionModel);
        // Column indexes count the checkbox column as 0, so 2 is Name and 5 is Status. Clicking a
        // name opens "deployment/<id>", and clicking a status opens
        // "deployment/<id>/report/<latest id>".
        deploymentGrid.addListener(Events.CellClick, new Listener<BaseEvent>() {
          
            public void handleEvent(BaseEvent be) {
                GridEvent ge = (GridEvent) be;
                if(ge.getColIndex() == 2) {
                  History.newItem("deployment/" + store.getAt(ge.getRowIndex()).get("id"));
                }

                if (ge.getColIndex() == 5) {
                    final BeanModel model = store.getAt(ge.getRowIndex());
                    final Deployment dep = model.getBean();

                    History.newItem("deployment/" + dep.getId() + "/report/" + dep.getLatest().getId());

                }
            }
        });
        content.add(deploymentGrid);
        
        panel.add(content);

        // Repeats every 50000 ms, which is 50 seconds.
        gridRefreshTimer.scheduleRepeating(50000);
    }

    private ToolBar createButtonBar() {
        ToolbarButtonBar buttonBar = new ToolbarButtonBar();

        // Matches a row when the lowercased filter text occurs in its name, status text, or the
        // string form of its server or application lists. For example, "prod" matches a server
        // named "Prod-1". Missing lists are treated as empty strings.
        SearchStoreFilterField<BeanModel> filter = new SearchStoreFilterField<BeanModel>() {
            @Override
            protected boolean doSelect(Store<BeanModel> store, BeanModel parent,
                                         BeanModel record, String property, String filter) {

                String name =  record.get("name");
                name = name.toLowerCase();

                String status =  record.get("statusText");
                status = status.toLowerCase();

                List serverList = record.get("latest.serverNames");
                String servers = "";

                if (serverList != null)
                {
                    servers =  serverList.toString();
                    servers = servers.toLowerCase();
                }

                List appList = record.get("latest.applications");
                String apps = "";

                if (appList != null)
                {
                   apps =  appList.toString();
                   apps = apps.toLowerCase();
                }

                return name.indexOf(filter.toLowerCase()) != -1 || servers.indexOf(filter.toLowerCase())!= -1 ||
                    apps.indexOf(filter.toLowerCase())!= -1 || status.indexOf(filter.toLowerCase())!= -1;
              }
        };

        filter.bind(store);
        buttonBar.add(filter);
        
        buttonBar.add(new FillToolItem());

        // The New button is only added when the user holds DEPLOYMENT_MODIFY; it navigates to the
        // creation page instead of calling the service.
        if (galaxy.hasPermission("DEPLOYMENT_MODIFY")) {

          final ToolbarButton newBtn = new ToolbarButton("New Deployment");
          newBtn.setToolTip(tcatModule.getDeploymentConstants().deploy_NewBtn());
          newBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
                @Override
                public void componentSelected(ToolbarButtonEvent ce) {
                    History.newItem("deployment/new");
                }
            });
          buttonBar.add(newBtn);
        }

        // All four buttons are constructed even without permissions because toggleToolbarButtons
        // always enables or disables every one of them; the permission checks below only decide
        // whether they are added to the bar.
        deployBtn = new ToolbarButton("Deploy");
        undeployBtn = new ToolbarButton("Undeploy");
        redeployBtn =  new ToolbarButton("Redeploy");
        deleteBtn = new ToolbarButton("Delete");

        if (galaxy.hasPermission("DEPLOYMENT_DEPLOY")) {

            deployBtn.setToolTip(tcatModule.getDeploymentConstants().deploy_DeployBtn());
            deployBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {

                @Override
                public void componentSelected(ToolbarButtonEvent ce) {
                    CommonUIUtil.infoDisplay("Deployment in progress...");

                    // Shows the selected rows as in progress locally before the call; the next
                    // poll replaces that with the status the server reports.
                    setSelectedStatus(DeploymentStatus.IN_PROGRESS);
                    tcatModule.getTcatService().deploy(getSelectedDeploymentIds(false),
                            new AbstractCallback(errorPanel)  {
                        @Override
                        public void onCallSuccess(Object result) {
                        }
                    });
                }
            });

            buttonBar.add(deployBtn);

            undeployBtn.setToolTip(tcatModule.getDeploymentConstants().deploy_UndeployBtn());
            undeployBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {

                @Override
                public void componentSelected(ToolbarButtonEvent ce) {
                    CommonUIUtil.infoDisplay("Undeployment in progress...");

                    setSelectedStatus(DeploymentStatus.IN_PROGRESS);
                    tcatModule.getTcatService().undeploy(getSelectedDeploymentIds(false),
                            new AbstractCallback(errorPanel)  {
                        @Override
                        public void onCallSuccess(Object result) {
                        }
                    });
                }
            });

            buttonBar.add(undeployBtn);

            redeployBtn.setToolTip(tcatModule.getDeploymentConstants().deploy_RedeployBtn());
            redeployBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {

                @Override
                public void componentSelected(ToolbarButtonEvent ce) {
                    CommonUIUtil.infoDisplay("Redeployment in progress...");

                    setSelectedStatus(DeploymentStatus.IN_PROGRESS);
                    tcatModule.getTcatService().redeploy(getSelectedDeploymentIds(false),
                            new AbstractCallback(errorPanel)  {
                        @Override
                        public void onCallSuccess(Object result) {
                        }
                    });
                }
            });

            buttonBar.add(redeployBtn);
        }

        if (galaxy.hasPermission("DEPLOYMENT_DELETE")) {
            deleteBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {

                @Override
                public void componentSelected(ToolbarButtonEvent ce) {
                    // Ids are read without removing the rows; rows are removed only after a
                    // confirmed, successful delete.
                    confirmDelete(getSelectedDeploymentIds(false));
                }
            });
            deleteBtn.setToolTip(tcatModule.getDeploymentConstants().deploy_DelBtn());
            buttonBar.add(deleteBtn);
        }
        
        return buttonBar;
    }

	/**
	 * Only the button whose item id is "yes" starts the delete; any other button closes the dialog
	 * without effect.
	 */
	private void confirmDelete(final ArrayList<String> ids) {
        Listener<MessageBoxEvent> confirmListener = new Listener<MessageBoxEvent>() {
            public void handleEvent(final MessageBoxEvent ce) {
              Button btn = ce.getButtonClicked();

                if ("yes".equals(btn.getItemId())) {
                    doDelete(ids);
                }
            }
        };

        MessageBox.confirm("Confirm", TcatModule.deploymentConstants.deploy_DelPkgConfDlg(), confirmListener);
    }

    /**
     * Shows a 2500 ms notice, marks the selected rows in progress and asks the service to delete
     * the given ids. On success the rows are removed only after the same 2500 ms, so they
     * disappear when the notice closes. A failure puts the exception message on the error panel.
     */
    private void doDelete(final ArrayList<String> ids) {
        final InfoConfig config = new InfoConfig("Status:", "Deployments are being deleted...");
        config.display = 2500;
        Info.display(config);

        setSelectedStatus(DeploymentStatus.IN_PROGRESS);
        tcatModule.getTcatService().deleteDeployments(ids, new AbstractCallback(errorPanel) {

            @Override
            public void onCallSuccess(Object result) {
                Timer deleteTimer = new Timer() {
                    @Override
                    public void run() {
                        List<BeanModel> models = store.getAllModels();

                        for (BeanModel model : models) {
                            Deployment deployment = model.getBean();
                            String id = deployment.getId();
                            // Matches by id against the list captured at confirmation time, not
                            // against the current selection.
                            if (ids.contains(id)) {
                                store.remove(model);
                            }
                        }
                        store.commitChanges();
                    }
                };

                deleteTimer.schedule(config.display);
            }

            public void onCallFailure(Throwable caught) {
                super.onFailure(caught);

                errorPanel.setMessage("Error deleting deployments: " + caught.getMessage());
            }

        });
    }
    
    /**
     * Shared factory that wraps Deployment DTOs as BeanModels for rows added during a merge.
     */
    private static final BeanModelFactory deploymentBeanFactory = BeanModelLookup.get().getFactory(Deployment.class);

    /**
     * Applies the same state to every action button, whether or not it was added to the toolbar.
     */
    private void toggleToolbarButtons(final boolean state) {
        deleteBtn.setEnabled(state);
        undeployBtn.setEnabled(state);
        deployBtn.setEnabled(state);
        redeployBtn.setEnabled(state);    	
    }

    /**
     * Empties the store before loading again, so no old rows remain mixed with the new result.
     */
    protected void reloadDeployments() {
        store.removeAll();
        loader.load();
    }

    /**
     * Collects the "id" property of each checked row; with remove true it also takes those rows
     * out of the store, without committing.
     */
    protected ArrayList<String> getSelectedDeploymentIds(boolean remove) {
        List<BeanModel> selected = selectionModel.getSelectedItems();

        ArrayList<String> ids = new ArrayList<String>();
        for (BeanModel deployment : selected) {
            ids.add((String) deployment.get("id"));
            if(remove) { // remove from list
                store.remove(deployment);
            }
        }
        return ids;
    }

    /**
     * Sets the latest version's status on each checked row, commits, and refreshes the grid view
     * so the status column renders the new value immediately.
     */
    protected void setSelectedStatus(DeploymentStatus status) {
        List<BeanModel> selected = selectionModel.getSelectedItems();

        for (BeanModel deployment : selected) {
            Deployment d = deployment.getBean();
            d.getLatest().setStatus(status);
            store.update(deployment);
        }

        store.commitChanges();
        deploymentGrid.getView().refresh(false);
    }
}
