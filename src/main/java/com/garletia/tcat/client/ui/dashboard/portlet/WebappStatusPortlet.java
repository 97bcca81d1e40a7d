/*
 * Shows a grid of webapps across the portlet's server groups, with name, deployment,
 * started/stopped/down counts and sessions, and lets the user start, stop or reload the checked
 * webapps. getRenderPanel wires an RPC proxy, a paging loader and a store to the grid and loads
 * once. The toolbar buttons appear only for permitted actions and are enabled only while rows are
 * checked. Each action asks for confirmation, groups the checked rows by deployment ID and sends
 * one service call per deployment. doRefresh fetches the same data again and merges it into the
 * existing store, updating, removing and adding rows in place rather than reloading the grid.
 */
package com.garletia.tcat.client.ui.dashboard.portlet;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.LoadEvent;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoader;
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
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HtmlContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.tips.ToolTipConfig;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.garletia.console.client.dashboard.portlet.AbstractGroupSupportDashboardPortlet;
import com.garletia.console.client.dashboard.portlet.GlobalDashboardPortlet;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;
import com.garletia.tcat.WebappStatus;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.client.util.TcatUIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.util.WidgetUtil;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.DefaultLoadListener;

public class WebappStatusPortlet extends AbstractTcatGroupSupportDashboardPortlet implements GlobalDashboardPortlet {

    /**
     * The column IDs double as WebappStatus property names, because BeanModel rows expose the
     * bean's properties under those names; mergeGridData also reads "name" and "deploymentName" by
     * these literals.
     */
    public static final String COLUMN_FIELD_NAME = "name";
    private static final String COLUMN_FIELD_DEPLOYMENT = "deploymentName";
    private static final String COLUMN_FIELD_STATUS = "status";
    private static final String COLUMN_FIELD_SESSIONS = "sessions";

    /**
     * This stays null until getRenderPanel runs; doRefresh relies on that to skip refreshing
     * before the grid exists.
     */
    private PagingLoader loader;

    /**
     * Each of these stays null when the user lacks the matching permission, since createToolbar
     * creates only the permitted buttons.
     */
    private ToolbarButton startBtn;
    private ToolbarButton stopBtn;
    private ToolbarButton reloadBtn;

    /**
     * These words are both the keys confirmContextAction dispatches on and the verb shown in the
     * confirmation text.
     */
    private static final String CONTEXT_STOP = "stop";
    private static final String CONTEXT_START = "start";
    private static final String CONTEXT_RELOAD = "reload";

    /**
     * The rows checked here are what collectWebappsForDeployments sends, and selection changes
     * drive the toolbar's enabled state.
     */
    private CheckBoxSelectionModel<BeanModel> selectionModel;

    /**
     * Holds the rows the grid shows; mergeGridData edits it in place on each refresh.
     */
    private ExtendedListStore<BeanModel> store;

    public WebappStatusPortlet(TcatModule tcatModule,
                               PortletDefinition portletDefinition,
                               PortletDefinitionType portletDefinitionType) {
        super(tcatModule, portletDefinition, portletDefinitionType);
    }

    public WebappStatusPortlet(TcatModule tcatModule,
                               PortletDefinition portletDefinition,
                               PortletDefinitionType portletDefinitionType,
                               String serverId) {
        super(tcatModule, portletDefinition, portletDefinitionType, serverId);
    }

    @Override
    protected ContentPanel getRenderPanel() {
        final ContentPanel contentPanel = super.getRenderPanel();

        final TcatServiceAsync svc = tcatModule.getTcatService();

        // The loadConfig is ignored, so every load asks for all webapps of the portlet
        // definition's server groups and no paging or sort parameters reach the service.
        RpcProxy<PagingLoadResult<WebappStatus>> proxy = new RpcProxy<PagingLoadResult<WebappStatus>>() {
            @Override
            protected void load(Object loadConfig,
                                AsyncCallback<PagingLoadResult<WebappStatus>> callback) {
                svc.getWebappPortletInfo(AbstractGroupSupportDashboardPortlet.getServerGroupIds(getPortletDefinition()), callback);
            }
        };
        // The reader wraps each WebappStatus in the result as a BeanModel, so grid columns can
        // read its properties by name.
        BeanModelReader reader = new BeanModelReader();

        loader = new BasePagingLoader(proxy, reader);

        loader.setRemoteSort(false);
        loader.addLoadListener(new DefaultLoadListener(this) {
            @Override
            public void loaderLoad(LoadEvent le) {
            }
        });
        // Starts the first fetch. The result comes back through an AsyncCallback, so the store
        // built next is attached to the loader before the data arrives.
        loader.load();

        store = new ExtendedListStore(loader);
        // Rows are sorted by webapp name. With change monitoring off, the store does not listen to
        // its models, so edits must go through store.update, as mergeGridData does.
        store.setSortField(COLUMN_FIELD_NAME);
        store.setMonitorChanges(false);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        selectionModel = new CheckBoxSelectionModel<BeanModel>();
        selectionModel.bind(store);
        // Buttons are enabled while at least one row is checked and disabled once the selection is
        // empty.
        selectionModel.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {

            public void selectionChanged(SelectionChangedEvent<BeanModel> se) {
                List<BeanModel> sel = se.getSelection();
                toggleToolbarButtons(sel.size() > 0);
            }
        });

        // The checkbox column goes first, which puts name at index 1, deployment at 2 and status
        // at 3; the cell-click handler below depends on deployment staying at index 2.
        configs.add(selectionModel.getColumn());

        ColumnConfig sname = new ColumnConfig(COLUMN_FIELD_NAME, "Name", 150);
        configs.add(sname);

        ColumnConfig depConfig = new ColumnConfig(COLUMN_FIELD_DEPLOYMENT, "Deployment", 150);
        depConfig.setRenderer(new FauxLinkRenderer());
        configs.add(depConfig);

        ColumnConfig statusConfig = new ColumnConfig(COLUMN_FIELD_STATUS, "Status", 75);
        statusConfig.setAlignment(Style.HorizontalAlignment.CENTER);
        statusConfig.setRenderer(new GridCellRenderer<ModelData>() {
            @Override
            public Object render(ModelData model, String property,
                                 ColumnData config, int rowIndex, int colIndex,
                                 ListStore<ModelData> store,
                                 Grid<ModelData> grid) {
                // The status cell is drawn from the whole bean through renderWebappStatus, not
                // from the status property alone.
                return renderWebappStatus((WebappStatus) ((BeanModel) model).getBean());
            }
        });
        configs.add(statusConfig);

        // This is plain text from the sessions property, which mergeGridData refreshes through
        // setSessions.
        configs.add(new ColumnConfig(COLUMN_FIELD_SESSIONS, "Sessions", 75));

        ColumnModel cm = new ColumnModel(configs);

        ToolBar buttonBar = createToolbar();
        contentPanel.add(buttonBar);
        // This runs after createToolbar has made the permitted buttons, so they start disabled
        // until a row is checked.
        toggleToolbarButtons(false);

        grid = new BasicGrid<BeanModel>(store, cm);
        grid.setAutoExpandColumn(COLUMN_FIELD_NAME);
        grid.enableQuickTip();
        // The checkbox model is registered both as a plugin and as the grid's selection model, so
        // it both draws the checkbox column and tracks the checked rows.
        grid.addPlugin(selectionModel);
        grid.setSelectionModel(selectionModel);
        grid.addListener(Events.CellClick, new Listener<BaseEvent>() {

            public void handleEvent(BaseEvent be) {
                GridEvent ge = (GridEvent) be;
                // the deployment column links to the deployment page
                if (ge.getColIndex() == 2) {
                    BeanModel webapp = store.getAt(ge.getRowIndex());
                    History.newItem("deployment/" + webapp.get("deploymentId"));
                }
            }
        });

        contentPanel.add(grid);

        return contentPanel;
    }

    private ToolBar createToolbar() {
        ToolbarButtonBar toolbar = new ToolbarButtonBar();
        // The fill item takes up the free space, so the buttons added after it sit at the right
        // end of the toolbar.
        toolbar.add(new FillToolItem());
        // Each action button exists only with its permission; without it the field stays null and
        // that action cannot be triggered from this toolbar.
        if (tcatModule.getGalaxy().hasPermission("SERVER_WEBAPP_START")) {
            startBtn = new ToolbarButton("Start");
            startBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
                @Override
                public void componentSelected(ToolbarButtonEvent ce) {
                    confirmContextAction(CONTEXT_START);
                }
            });
            toolbar.add(startBtn);
        }

        if (tcatModule.getGalaxy().hasPermission("SERVER_WEBAPP_STOP")) {
            stopBtn = new ToolbarButton("Stop");
            stopBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
                @Override
                public void componentSelected(ToolbarButtonEvent ce) {
                    confirmContextAction(CONTEXT_STOP);
                }
            });
            toolbar.add(stopBtn);
        }

        if (tcatModule.getGalaxy().hasPermission("SERVER_WEBAPP_RELOAD")) {
            reloadBtn = new ToolbarButton("Reload");
            reloadBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
                @Override
                public void componentSelected(ToolbarButtonEvent ce) {
                    confirmContextAction(CONTEXT_RELOAD);
                }
            });
            toolbar.add(reloadBtn);
        }

        return toolbar;
    }

    private void confirmContextAction(final String action) {
        Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {

            public void handleEvent(MessageBoxEvent ce) {
                Button btn = ce.getButtonClicked();
                // Only the button with item ID "yes" runs the action; any other answer closes the
                // box and nothing is sent.
                if ("yes".equals(btn.getItemId())) {

                    if (action.equals(CONTEXT_START)) {
                        doStartContext();
                    } else if (action.equals(CONTEXT_STOP)) {
                        doStopContext();
                    } else if (action.equals(CONTEXT_RELOAD)) {
                        doReloadContext();
                    }
                }
            }

        };
        // With CONTEXT_STOP the text reads "Are you sure you want to stop the selected context?".
        MessageBox.confirm("Confirm", "Are you sure you want to " + action + " the selected context?", l);
    }

    private HtmlContainer renderWebappStatus(WebappStatus webapp) {
        int running = webapp.getStarted();
        int stopped = webapp.getStopped();
        int down = webapp.getDown();

        // A started count of -1 marks a webapp whose status is still being gathered, so the cell
        // shows a placeholder instead of counts.
        if (running == -1) {
            return new HtmlContainer("Refreshing...");
        }

        // For example, started 3, stopped 1 and down 0 shows "3 / 1 / 0" with the tooltip "3
        // webapps running / 1 webapps stopped / 0 webapps down".
        String link = running + " / " + stopped + " / " + down;
        String tooltipStatus = running + " webapps running / " + stopped + " webapps stopped / " + down + " webapps down";

        HtmlContainer html = new HtmlContainer(link);
        ToolTipConfig toolTip = new ToolTipConfig("Webapp Status:", tooltipStatus);
        html.setToolTip(toolTip);

        return html;
    }

    /**
     * Groups the checked webapps' names by deployment ID: checking A and B in d1 and C in d2 gives
     * {d1=[A, B], d2=[C]}. An empty selection gives an empty map, so no service call is made.
     */
    private Map<String, List<String>> collectWebappsForDeployments() {
        Map<String, List<String>> map = new HashMap<String, List<String>>();

        for (BeanModel webapp : selectionModel.getSelectedItems()) {
            WebappStatus w = webapp.getBean();
            if (map.get(w.getDeploymentId()) != null) {
                List<String> list = map.get(w.getDeploymentId());
                list.add(w.getName());
            } else {
                List<String> list = new ArrayList<String>();
                list.add(w.getName());
                map.put(w.getDeploymentId(), list);
            }
        }

        return map;
    }

    private void doStartContext() {
        // One startWebapps call is sent per deployment with that deployment's names. Success does
        // nothing here, so the grid shows new counts only after a later refresh; a failure is
        // passed to the callback's base onFailure.
        Map<String, List<String>> map = collectWebappsForDeployments();
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {

            tcatModule.getTcatService().startWebapps(entry.getKey(), entry.getValue(),
                    new AbstractCallback(this) {

                        public void onCallSuccess(Object arg) {
                        }

                        public void onCallFailure(Throwable o) {
                            super.onFailure(o);
                        }
                    });

        }
    }

    private void doStopContext() {
        // This uses the same per-deployment grouping as doStartContext, but calls stopWebapps.
        Map<String, List<String>> map = collectWebappsForDeployments();
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {

            tcatModule.getTcatService().stopWebapps(entry.getKey(), entry.getValue(),
                    new AbstractCallback(this) {

                        public void onCallSuccess(Object arg) {
                        }

                        public void onCallFailure(Throwable o) {
                            super.onFailure(o);
                        }
                    });

        }
    }

    private void doReloadContext() {
        // This uses the same per-deployment grouping as doStartContext, but calls reloadWebapps.
        Map<String, List<String>> map = collectWebappsForDeployments();
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {

            tcatModule.getTcatService().reloadWebapps(entry.getKey(), entry.getValue(),
                    new AbstractCallback(this) {

                        public void onCallSuccess(Object arg) {
                        }

                        public void onCallFailure(Throwable o) {
                            super.onFailure(o);
                        }
                    });

        }
    }

    private void toggleToolbarButtons(boolean state) {
        // Applies one enabled state to all three button fields together.
        WidgetUtil.setComponentState(Arrays.asList(startBtn, stopBtn, reloadBtn), state);
    }

    @Override
    protected void doRefresh() {
        // Until getRenderPanel has built the loader and store, a refresh does nothing.
        if (loader != null) {
            refreshAndMerge(selectionModel.getSelectedItems());
        }
    }

    /**
     * Fetches the same server-group webapp list as the grid's proxy but bypasses the loader, so
     * existing rows are merged rather than replaced. The merge runs only when the call succeeds.
     */
    private void refreshAndMerge(final List<BeanModel> selectedItems) {
        TcatServiceAsync svc = tcatModule.getTcatService();
        svc.getWebappPortletInfo(getServerGroupIds(getPortletDefinition()),
                new AbstractCallback<PagingLoadResult<WebappStatus>>(this) {
                    @Override
                    public void onCallSuccess(PagingLoadResult<WebappStatus> webapps) {
                        mergeGridData(webapps, selectedItems);
                    }
                });
    }

    /**
     * Rows are matched on a key of createContextFromWebapp(name) followed by the deployment name.
     * If two results share a key, the later one in getData() overwrites the earlier one in the
     * map.
     */
    protected void mergeGridData(PagingLoadResult<WebappStatus> webapps, List<BeanModel> selectedItems) {
        HashMap<String, WebappStatus> webappMap = new HashMap<String, WebappStatus>();
        for (WebappStatus webapp: webapps.getData()) {
            String contextPath = TcatUIUtil.createContextFromWebapp(webapp.getName());
            webappMap.put(contextPath + webapp.getDeploymentName(), webapp);
        }

        List<WebappStatus> found = new ArrayList<WebappStatus>();

        for (BeanModel model : store.getAllModels()) {
            WebappStatus webapp = (WebappStatus) model.getBean();

            String deploymentName = (String)model.get("deploymentName");
            String name = (String)model.get("name");
            // Rebuilds the key the same way as above: context path from the name, then deployment.
            WebappStatus merge = webappMap.get(TcatUIUtil.createContextFromWebapp(name) + deploymentName);
            // A matching row keeps its BeanModel; only sessions and the three status counts are
            // copied, and store.update tells the grid to redraw that row.
            if (merge != null) {
                // Update existing model
                webapp.setSessions(merge.getSessions());
                webapp.setDown(merge.getDown());
                webapp.setStarted(merge.getStarted());
                webapp.setStopped(merge.getStopped());
                store.update(model);
                found.add(merge);
            } else {
                // A row with no match in the new result is dropped from the store.
                store.remove(model);
            }
        }

        // Add new ones
        BeanModelFactory factory = BeanModelLookup.get().getFactory(WebappStatus.class);
        // Results that matched no existing row are wrapped in new BeanModels and appended. found
        // holds the map's own objects, so contains finds each one that matched.
        for (WebappStatus newWebapp : webappMap.values()) {
            if (!found.contains(newWebapp)) {
                BeanModel newModel = factory.createModel(newWebapp);
                store.add(newModel);
            }
        }
        // Commits the record changes made by the update, remove and add calls above.
        store.commitChanges();
    }

    /**
     * Viewing this portlet needs SERVER_VIEW, while each toolbar action checks its own
     * SERVER_WEBAPP_* permission in createToolbar.
     */
    public String getRequiredPermission() {
        return "SERVER_VIEW";
    }

}
