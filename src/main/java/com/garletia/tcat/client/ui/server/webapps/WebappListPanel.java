/*
 * Shows the web applications of one server in a checkbox grid and lets the user start, stop or
 * reload the selected ones. doShowPage builds an RPC loader that calls listWebApplications for
 * serverId and binds a store and selection model to it. It also adds a filter field,
 * permission-gated action buttons and a refresh button to the toolbar. Selecting rows enables the
 * action buttons, and each button asks for confirmation before sending the selected context paths
 * to the service. refresh fetches the list again and merges it into the existing store, so
 * doShowPage must have run first to create that store.
 */
package com.garletia.tcat.client.ui.server.webapps;

import com.extjs.gxt.ui.client.GXT;
import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ListLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.widget.Info;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.Label;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.client.ui.server.AbstractServerSubPanel;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.dto.WebApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.util.WidgetUtil;
import org.mule.galaxy.ee.web.client.Galaxy;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.field.SearchStoreFilterField;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.InlineFlowPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.DefaultLoadListener;

@SuppressWarnings("unchecked")
public class WebappListPanel extends AbstractServerSubPanel {

    private final TcatModule tcatModule;

    /**
     * Id of the server whose applications are listed; it is sent with every service call and built
     * into the history tokens made on cell clicks.
     */
    private String serverId;

    /**
     * Handed to every AbstractCallback and DefaultLoadListener here, and the source of the module
     * and Galaxy handles taken in the constructor.
     */
    private ServerMenuPanel menuPanel;
    /**
     * Created in doShowPage and bound to the loader; mergeWebapps edits it in place.
     */
    private ExtendedListStore<BeanModel> store;

    /**
     * Each action button is created only when the user holds its permission, and otherwise stays
     * null.
     */
    private ToolbarButton stopBtn;

    private ToolbarButton startBtn;

    private ToolbarButton reloadBtn;

    /**
     * Its current selection supplies the contexts sent by start, stop and reload, and its changes
     * enable or disable those buttons.
     */
    private CheckBoxSelectionModel<BeanModel> selectionModel;
    private Galaxy galaxy;

    /**
     * Kept as a field so the refresh button can run the load again.
     */
    private ListLoader<ListLoadResult<BeanModel>> loader;

    public WebappListPanel(ServerMenuPanel menuPanel, String serverId) {
        this.tcatModule = menuPanel.getTcatModule();
        this.serverId = serverId;
        this.galaxy = menuPanel.getGalaxy();
        this.menuPanel = menuPanel;
    }

    public String getName() {
        return "Webapp List";
    }

    @Override
    public void refresh() {
        TcatServiceAsync svc = tcatModule.getTcatService();
        svc.listWebApplications(serverId, false, new AbstractCallback<List<WebApplication>>(menuPanel) {
            public void onCallSuccess(List<WebApplication> webapps) {
                mergeWebapps(webapps);
            }
        });
    }

    @SuppressWarnings({"unchecked"})
    public void doShowPage() {
        final TcatServiceAsync svc = tcatModule.getTcatService();

        // The proxy ignores loadConfig and always asks for the full list of this server's
        // applications; filtering and sorting happen in the browser.
        RpcProxy<List<WebApplication>> proxy = new RpcProxy<List<WebApplication>>() {

            protected void load(Object loadConfig, AsyncCallback<List<WebApplication>> callback) {
                svc.listWebApplications(serverId, false, callback);
            }

        };

        BeanModelReader reader = new BeanModelReader();
        loader = new BaseListLoader<ListLoadResult<BeanModel>>(proxy, reader);
        // Sorting is applied to the loaded rows on the client, not sent to the server.
        loader.setRemoteSort(false);

        loader.addLoadListener(new DefaultLoadListener(menuPanel));

        // The RPC answers asynchronously, so its result arrives after the store created below has
        // attached to this loader.
        loader.load();

        store = new ExtendedListStore<BeanModel>(loader);
        store.setMonitorChanges(true);

        selectionModel = new CheckBoxSelectionModel<BeanModel>();

        selectionModel.bind(store);
        selectionModel.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {
            public void selectionChanged(SelectionChangedEvent<BeanModel> se) {
                List<BeanModel> sel = se.getSelection();

                // Any non-empty selection enables all the action buttons, and clearing it disables
                // them.
                toggleToolbarButtons(sel.size() > 0);
            }

        });

        ToolbarButtonBar toolbar = new ToolbarButtonBar();

        SearchStoreFilterField<BeanModel> filter = new SearchStoreFilterField<BeanModel>() {
            // Keeps a row when the typed text occurs, ignoring case, in its name, context, host or
            // status text. For example, "run" matches every available application through the
            // status "running", and "/sh" matches the context "/shop".
            @Override
            protected boolean doSelect(Store<BeanModel> store,
                                       BeanModel parent,
                                       BeanModel record,
                                       String property,
                                       String filter) {
                String name = record.get("name");

                // ignore case
                name = name.toLowerCase();

                String context = record.get("context");

                // ignore case
                context = context.toLowerCase();

                // "available" holds a Boolean; match against the text shown in the status column
                String status = Boolean.TRUE.equals(record.get("available")) ? "Running" : "Stopped";

                // ignore case
                status = status.toLowerCase();

                String host = record.get("host");

                // ignore case
                host = host.toLowerCase();

                if (name.indexOf(filter.toLowerCase()) != -1
                        || context.indexOf(filter.toLowerCase()) != -1
                        || status.indexOf(filter.toLowerCase()) != -1
                        || host.indexOf(filter.toLowerCase()) != -1) {
                    return true;
                }
                return false;
            }
        };
        // Binding applies this field's filter to the store.
        filter.bind(store);
        toolbar.add(filter);

        // Pushes the buttons added after it to the right end of the toolbar.
        toolbar.add(new FillToolItem());

        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();

        // The checkbox column is index 0, so Context Path and Name below are indices 1 and 2,
        // which the cell-click handler relies on.
        columns.add(selectionModel.getColumn());

        ColumnConfig pathConfig = new ColumnConfig("context", "Context Path", 120);
        pathConfig.setRenderer(new FauxLinkRenderer());
        columns.add(pathConfig);

        ColumnConfig nameConfig = new ColumnConfig("displayName", "Name", 120);
        nameConfig.setRenderer(new FauxLinkRenderer());
        columns.add(nameConfig);

        ColumnConfig hostConfig = new ColumnConfig("host", "Host", 150);
        columns.add(hostConfig);

        ColumnConfig depConfig = new ColumnConfig("deployments", "Deployments", 180);
        depConfig.setRenderer(new GridCellRenderer<BeanModel>() {

            public Object render(BeanModel model,
                                 String property,
                                 ColumnData config,
                                 int rowIndex,
                                 int colIndex,
                                 ListStore<BeanModel> store,
                                 Grid<BeanModel> grid) {
                // Renders the deployments as links to "deployment/<id>" history tokens separated
                // by commas. With three entries, the first two are followed by ", " and the last
                // is not. A null list renders an empty panel.
                List<BeanModel> deps = (List<BeanModel>) model.get(property);
                InlineFlowPanel f = new InlineFlowPanel();
                if (deps != null) {
                    int count = 0;
                    for (BeanModel d : deps) {
                        count++;
                        f.add(new Hyperlink((String) d.get("name"), "deployment/" + d.get("id")));

                        if (count < deps.size()) {
                            f.add(new Label(", "));
                        }
                    }
                }
                return f;
            }

        });
        columns.add(depConfig);

        ColumnConfig statusConfig = new ColumnConfig("available", "Status", 100);
        statusConfig.setRenderer(new GridCellRenderer<BeanModel>() {

            public Object render(BeanModel model,
                                 String property,
                                 ColumnData config,
                                 int rowIndex,
                                 int colIndex,
                                 ListStore<BeanModel> store,
                                 Grid<BeanModel> grid) {

                // Maps the available flag to the same Running/Stopped text that the filter matches
                // against.
                Boolean available = (Boolean) model.get(property);

                if (available) {
                    return "Running";
                } else {
                    return "Stopped";
                }
            }
        });
        columns.add(statusConfig);

        ColumnConfig sessionConfig = new ColumnConfig("sessionCount", "Sessions", 100);
        columns.add(sessionConfig);

        ColumnModel cm = new ColumnModel(columns);

        BasicGrid<BeanModel> grid = new BasicGrid<BeanModel>(store, cm);

        // Registered as a plugin as well as the selection model so that its checkbox column reacts
        // to clicks.
        grid.addPlugin(selectionModel);
        grid.setSelectionModel(selectionModel);

        // The Sessions column takes up the remaining grid width.
        grid.setAutoExpandColumn("sessionCount");

        grid.enableQuickTip();

        grid.addListener(Events.CellClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                GridEvent<?> ge = (GridEvent<?>) be;
                // Only clicks on Context Path or Name navigate to the application view.
                if (ge.getColIndex() == 1 || ge.getColIndex() == 2) {
                    BeanModel data = store.getAt(ge.getRowIndex());
                    WebApplication webapp = (WebApplication) data.getBean();
                    // The leading slash is dropped and the remaining slashes become '#'. So the
                    // context "/shop/admin" yields "server/<serverId>/webapps/shop#admin:view",
                    // and the root context "/" yields "server/<serverId>/webapps/:view".
                    String contextPath = webapp.getContext();

                    if (contextPath != null) {
                        if (contextPath.startsWith("/")) {
                            contextPath = contextPath.substring(1);
                        }
                        contextPath = contextPath.replace('/', '#');
                    }
                    History.newItem("server/" + serverId + "/webapps/" + contextPath + ":view");
                }
            }
        });

        // Each action button is added only if the user has the matching permission.
        if (galaxy.hasPermission("SERVER_WEBAPP_START")) {
            startBtn = new ToolbarButton("Start");
            startBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
                @Override
                public void componentSelected(ToolbarButtonEvent ce) {
                    confirmStartContext();
                }
            });
            toolbar.add(startBtn);
        }

        if (galaxy.hasPermission("SERVER_WEBAPP_STOP")) {
            stopBtn = new ToolbarButton("Stop");
            stopBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
                @Override
                public void componentSelected(ToolbarButtonEvent ce) {
                    confirmStopContext();
                }
            });
            toolbar.add(stopBtn);
        }

        if (galaxy.hasPermission("SERVER_WEBAPP_RELOAD")) {
            reloadBtn = new ToolbarButton("Reload");
            reloadBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
                @Override
                public void componentSelected(ToolbarButtonEvent ce) {
                    confirmReloadContext();
                }
            });
            toolbar.add(reloadBtn);
        }

        Button refreshBtn = new Button();
        refreshBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                // Runs the full load again, repopulating the store from the server instead of
                // merging as refresh does.
                loader.load();
            }
        });
        refreshBtn.setIcon(GXT.IMAGES.paging_toolbar_refresh());
        refreshBtn.setStyleName("toolbar-btn");
        refreshBtn.setToolTip("Refresh grid");
        toolbar.add(refreshBtn);

        // Nothing is selected yet, so the action buttons start disabled.
        toggleToolbarButtons(false);

        add(toolbar);
        add(grid);
    }

    /**
     * Reconciles the store with a fetched list, keyed by context path. Rows whose context is still
     * present get context, availability and session count copied onto their existing bean. Rows
     * whose context is gone are removed, and unmatched fetched entries are added as new models.
     * For example, a store holding /a and /b merged with /b and /c removes /a, updates /b and adds
     * /c. Other fields, such as host and deployments, keep the values from when the row was first
     * loaded.
     */
    protected void mergeWebapps(List<WebApplication> webapps) {
        HashMap<String, WebApplication> webappMap = new HashMap<String, WebApplication>();
        for (WebApplication s : webapps) {
            // If the fetched list holds duplicate contexts, the later entry replaces the earlier
            // one.
            webappMap.put(s.getContext(), s);
        }

        List<WebApplication> found = new ArrayList<WebApplication>();

        // do updates
        for (BeanModel model : store.getAllModels()) {
            WebApplication webapp = (WebApplication) model.getBean();
            WebApplication merge = webappMap.get(model.get("context"));
            if (merge != null) {
                webapp.setContext(merge.getContext());
                webapp.setAvailable(merge.isAvailable());
                webapp.setSessionCount(merge.getSessionCount());
                store.update(model);
                // Recording the matched instance lets the add pass below skip it.
                found.add(merge);
            } else {
                store.remove(model);
            }
        }

        // do adds
        BeanModelFactory factory = BeanModelLookup.get().getFactory(WebApplication.class);
        for (WebApplication newWebapp : webappMap.values()) {
            if (!found.contains(newWebapp)) {
                store.add(factory.createModel(newWebapp));
            }
        }
        // Commits the recorded updates, removals and additions in the store.
        store.commitChanges();
    }

    private void toggleToolbarButtons(boolean state) {
        // Sets the three action buttons together, as the fields currently hold them.
        WidgetUtil.setComponentState(Arrays.asList(stopBtn, startBtn, reloadBtn), state);
    }

    /**
     * Maps each selected application's context path to this panel's serverId; two selections with
     * the same context yield a single entry.
     */
    public Map<String, String> getSelectedApplications(List<BeanModel> selected) {
        Map<String, String> ids = new HashMap<String, String>();
        for (BeanModel model : selected) {
            WebApplication app = (WebApplication) model.getBean();
            ids.put(app.getContext(), serverId);
        }
        return ids;
    }

    /**
     * Called when a confirmed action runs, so it uses whichever rows are selected at that moment.
     */
    protected List<String> getSelectedContexts() {
        List<String> appContexts = new ArrayList<String>();
        for (BeanModel application : selectionModel.getSelectedItems()) {
            appContexts.add((String) application.get("context"));
        }
        return appContexts;
    }

    /**
     * The stop runs only when the dialog's yes button is pressed; any other answer does nothing.
     */
    protected void confirmStopContext() {
        Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent ce) {
                Button btn = ce.getButtonClicked();
                if ("yes".equals(btn.getItemId())) {
                    stopContext();
                }
            }
        };
        MessageBox.confirm("Confirm", "Are you sure you want to stop the selected context?", l);
    }

    /**
     * Same confirmation pattern as confirmStopContext, leading to startContext.
     */
    protected void confirmStartContext() {
        Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent ce) {
                Button btn = ce.getButtonClicked();
                if ("yes".equals(btn.getItemId())) {
                    startContext();
                }
            }
        };
        MessageBox.confirm("Confirm", "Are you sure you want to start the selected context?", l);
    }

    /**
     * Same confirmation pattern, leading to reloadContext.
     */
    protected void confirmReloadContext() {
        Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent ce) {
                Button btn = ce.getButtonClicked();
                if ("yes".equals(btn.getItemId())) {
                    reloadContext();
                }
            }
        };
        MessageBox.confirm("Confirm", "Are you sure you want to reload the selected context?", l);
    }

    /**
     * Sends the selected contexts to the service and shows a notice on success. The grid is not
     * reloaded here, so new statuses appear only after refresh or the refresh button.
     */
    private void stopContext() {
        tcatModule.getTcatService().stopContext(serverId, getSelectedContexts(), new AbstractCallback(menuPanel) {
            public void onCallSuccess(Object o) {
                Info.display("Info:", "Context stop command executed");
            }
            
            public void onCallFailure(Throwable o){
                super.onFailure(o);
            }

        });

    }

    private void startContext() {
        tcatModule.getTcatService().startContext(serverId, getSelectedContexts(), new AbstractCallback(menuPanel) {
            public void onCallSuccess(Object o) {
                Info.display("Info:", "Context start command executed");
            }
            public void onCallFailure(Throwable o){
                super.onFailure(o);
            }

        });
    }

    private void reloadContext() {
        tcatModule.getTcatService().reloadContext(serverId, getSelectedContexts(), new AbstractCallback(menuPanel) {
            public void onCallSuccess(Object o) {
                Info.display("Info:", "Context reload command executed");
            }
            public void onCallFailure(Throwable o){
                super.onFailure(o);
            }
        });
    }

}
