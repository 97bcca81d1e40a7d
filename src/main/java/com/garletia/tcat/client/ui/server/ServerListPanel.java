/*
 * Shows the registered servers as a grid with selection checkboxes and a toolbar, and keeps the
 * grid current while the page is visible. showPage records the optional group id, and doShowPage
 * rebuilds the whole widget tree, loader, store and grid on each call. A shared ten-second timer
 * calls refreshAndMerge, which merges a fresh server list into the existing store so that rows and
 * selection survive. Toolbar actions (group membership, profile, restart, unregister) act on the
 * ids from getSelectedServers. After a remote call succeeds, they either patch the selected rows
 * in the store or rebuild the page through doShowPage.
 */
package com.garletia.tcat.client.ui.server;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.LoadEvent;
import com.extjs.gxt.ui.client.data.ModelComparer;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.util.IconHelper;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.garletia.console.ConsoleGalaxy;
import com.garletia.console.client.server.ServerUIUtil;
import com.garletia.tcat.Server;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.client.util.TcatUIUtil;
import com.garletia.tcat.dto.ServerProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.util.WidgetUtil;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.dialog.ExtendedMessageBox;
import org.mule.galaxy.web.client.ui.field.SearchStoreFilterField;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractShowable;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.client.ui.renderer.IterableCellRenderer;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.client.ui.util.StartBackgroundRefreshCallback;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.DefaultLoadListener;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

/**
 * Page that owns the server grid, plus the state shared between the polling timer, the toolbar
 * handlers and the server menu panel it reports to.
 */
public class ServerListPanel extends AbstractShowable {
    private FlowPanel panel;
    private final ServerMenuPanel menuPanel;
    private ContentPanel contentPanel;
    private CheckBoxSelectionModel<BeanModel> selectionModel;
    /**
     * Group whose servers are listed, taken from the first page parameter; null when the page is
     * shown with no parameters.
     */
    private String groupId;
    /**
     * Replaced on every doShowPage, so handlers always act on the store of the most recent grid.
     */
    private ExtendedListStore<BeanModel> store;

    /**
     * Passed to createGroupMenu and updateServerGroupStore to choose between adding and removing,
     * compared with ==.
     */
    static final int ACTION_ADD_TO_GROUP = 0;
    static final int ACTION_REMOVE_FROM_GROUP = 1;
    static final String ACTION_RESTART = "Restart";
    static final String ACTION_UNREGISTER = "Unregister";
    /**
     * Each button field stays null when the user lacks the permission that createButtonBar checks
     * for it.
     */
    private ToolbarButton groupBtn;
    private ToolbarButton removeGroupBtn;
    private ToolbarButton unregisterBtn;
    private ToolbarButton profileBtn;
    private ToolbarButton restartBtn;

    /**
     * Last list given to setServerGroups, sorted in place; createGroupMenu builds an empty menu
     * while it is null.
     */
    private List<ServerGroup> serverGroups;
    /**
     * Null until the first doShowPage; the timer checks it before polling.
     */
    private PagingLoader loader;
    /**
     * One instance serves both the loader's first callback and the polling cycle, so each schedule
     * call replaces any pending run and at most one poll is queued.
     */
    private GridRefreshTimer gridRefreshTimer = new GridRefreshTimer();
    /** True from showPage to hidePage; a poll answered after hidePage does not reschedule. */
    private boolean shown;
    private final TcatModule tcatModule;
    private ConsoleGalaxy galaxy;

    /**
     * Fires one poll; the success handler in refreshAndMerge sets up the next run.
     */
    private class GridRefreshTimer extends Timer {
        @Override
        public void run() {
            // The timer can fire before doShowPage has created the loader and store, which
            // mergeServers needs.
            if (loader != null) {
                refreshAndMerge();
            }
        }
    }

    /**
     * Only creates the empty root panel; the grid and toolbar are not built until doShowPage.
     */
    public ServerListPanel(ServerMenuPanel menuPanel, TcatModule tcatModule) {
        this.menuPanel = menuPanel;
        this.tcatModule = tcatModule;
        galaxy = tcatModule.getGalaxy();

        panel = new FlowPanel();
        initWidget(panel);
    }

    /**
     * Fetches the current server list for groupId and merges it into the store instead of
     * reloading, which would reset the grid and clear the checkbox selection. It also refreshes
     * the group tree in the menu panel on every call.
     */
    public void refreshAndMerge() {
        TcatServiceAsync svc = tcatModule.getTcatService();

        // Uses the same group filter as the loader, so a poll returns the same set of servers that
        // the grid was first filled with.
        svc.getServers(groupId, 0, -1, new AbstractCallback<PagingLoadResult<Server>>(menuPanel) {
            public void onCallSuccess(PagingLoadResult<Server> servers) {
                mergeServers(servers);
                // Rescheduled only on success while the page is shown, so a failed poll or a hidden
                // page stops the refresh cycle until the page is shown again and the loader's
                // callback restarts it.
                if (shown) {
                    // 10000 ms, so a visible page polls about every ten seconds.
                    gridRefreshTimer.schedule(10000);
                }
            }
        });

        // Runs right after the request is sent, without waiting for its answer.
        menuPanel.refreshGroups();
    }

    /**
     * Reconciles the store with a fresh server list, keyed by id. For example, if the store holds
     * A and B and the server returns B and C, B's name, groups and health are copied onto the
     * existing bean, A's row is removed and a model for C is added. Other fields of an existing
     * row, such as profile or hosts, are left as they were.
     */
    protected void mergeServers(PagingLoadResult<Server> servers) {
        // Server ids are map keys, so if the answer repeats an id, the last entry wins.
        HashMap<String, Server> serverMap = new HashMap<String, Server>();
        for (Server s : servers.getData()) {
            serverMap.put(s.getId(), s);
        }

        List<Server> found = new ArrayList<Server>();
        for (BeanModel model : store.getAllModels()) {
            Server server = (Server) model.getBean();
            // The model's id property reads the same id as the wrapped bean.
            Server merge = serverMap.get(model.get("id"));
            // Updates the existing bean in place so the same BeanModel stays in the store and any
            // selection on it is kept.
            if (merge != null) {
                server.setName(merge.getName());
                server.setGroups(merge.getGroups());
                server.setHealth(merge.getHealth());
                store.update(model);

                // Records the instance taken from serverMap, so the contains check below matches
                // it and it is not added a second time.
                found.add(merge);
            } else {
                store.remove(model);
            }
        }

        // New rows need BeanModels built by the same factory as the reader's, so the grid can read
        // their properties.
        BeanModelFactory factory = BeanModelLookup.get().getFactory(Server.class);
        for (Server newServer : serverMap.values()) {
            if (!found.contains(newServer)) {
                store.add(factory.createModel(newServer));
            }
        }
        // With change monitoring on, the updates above are pending until they are committed here.
        store.commitChanges();
    }

    /**
     * Sets the group filter and the shown flag before the base class shows the page, which calls
     * doShowPage.
     */
    @Override
    public void showPage(List<String> params) {
        // Reset first so an earlier group does not stay in effect when the page is opened without
        // a parameter.
        groupId = null;
        shown = true;
        if (params.size() > 0) {
            groupId = params.get(0);
        }
        super.showPage(params);
    }

    /**
     * Builds the page from scratch: it clears the panel, then creates a new proxy, loader, store,
     * selection model, columns, toolbar and grid. It is called again after restart, unregister and
     * failures to rebuild the view.
     */
    @Override
    public void doShowPage() {
        super.doShowPage();

        panel.clear();

        menuPanel.refreshGroups();

        final TcatServiceAsync svc = tcatModule.getTcatService();

        // The proxy reads groupId when the load runs, not when the proxy is built, so it always
        // uses the current field.
        RpcProxy<PagingLoadResult<Server>> proxy = new RpcProxy<PagingLoadResult<Server>>() {
            protected void load(Object loadConfig, AsyncCallback<PagingLoadResult<Server>> callback) {
                PagingLoadConfig config = (PagingLoadConfig) loadConfig;
                // StartBackgroundRefreshCallback takes the timer, so the loader's first answer
                // starts the polling cycle that refreshAndMerge keeps going.
                svc.getServers(groupId, config.getOffset(), -1,
                    new StartBackgroundRefreshCallback(menuPanel, gridRefreshTimer, callback));
            }
        };

        BeanModelReader reader = new BeanModelReader();
        loader = new BasePagingLoader(proxy, reader);
        // Sorting is done in the browser on the loaded rows.
        loader.setRemoteSort(false);
        loader.addLoadListener(new DefaultLoadListener(menuPanel) {
            public void loaderLoad(LoadEvent le) {
                // Hands the loaded servers to the menu panel under the current group id.
                menuPanel.setServers(groupId, ((BasePagingLoadResult) le.getData()).getData());
            }

            public void loaderLoadException(LoadEvent le) {
                Throwable exception = le.exception;
                // A group id that names no group sends the user to the all-servers page with a
                // message instead of the default error handling.
                if (exception instanceof ItemNotFoundException) {
                    tcatModule.getGalaxy()
                            .setMessageAndGoto("servers/all", "The specified server group does not exist.");
                } else {
                    super.loaderLoadException(le);
                }
            }
        });
        // The RPC answers asynchronously, so the store built on the next line is attached to the
        // loader before the result arrives.
        loader.load();
        store = new ExtendedListStore(loader);
        // Rows are kept sorted by server name.
        store.setSortField("name");
        store.setMonitorChanges(true);
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        // The checkbox model also supplies the first grid column and is added as a grid plugin
        // below.
        selectionModel = new CheckBoxSelectionModel<BeanModel>();
        selectionModel.bind(store);
        selectionModel.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {
            public void selectionChanged(SelectionChangedEvent<BeanModel> se) {
                List<BeanModel> sel = se.getSelection();
                // Toolbar actions apply only to selected rows, so their buttons are enabled only
                // while one or more rows are checked.
                toggleToolbarButtons(sel.size() > 0);
            }
        });
        configs.add(selectionModel.getColumn());

        // Column without a header, 23 pixels wide, showing the server's status icon.
        ColumnConfig statusConfig = new ColumnConfig("status", "", 23);
        statusConfig.setAlignment(Style.HorizontalAlignment.CENTER);
        statusConfig.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel server,
                                 String property,
                                 ColumnData config,
                                 int rowIndex,
                                 int colIndex,
                                 ListStore<BeanModel> serverListStore,
                                 Grid<BeanModel> serverGrid) {
                return ServerUIUtil.renderServerStatus((Server) server.getBean());
            }
        });
        configs.add(statusConfig);

        ColumnConfig sname = new ColumnConfig("name", "Name", 140);
        // Styled as a link; clicks on it are handled by the CellClick listener below.
        sname.setRenderer(new FauxLinkRenderer());
        configs.add(sname);
        configs.add(new ColumnConfig("type", "Version", 140));
        ColumnConfig hostConfig = new ColumnConfig("hosts", "Hosts", 200);
        // The hosts and groups values are lists, so a renderer that lists each element is used.
        hostConfig.setRenderer(new IterableCellRenderer());
        configs.add(hostConfig);

        ColumnConfig groupsConfig = new ColumnConfig("groups", "Groups", 160);
        groupsConfig.setRenderer(new IterableCellRenderer());
        configs.add(groupsConfig);

        ColumnConfig profileConfig = new ColumnConfig("profileName", "Profile", 40);
        profileConfig.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel server,
                                 String property,
                                 ColumnData config,
                                 int rowIndex,
                                 int colIndex,
                                 ListStore<BeanModel> serverListStore,
                                 Grid<BeanModel> serverGrid) {
                Server s = (Server) server.getBean();
                // A null or empty profile id is shown as None, which matches the None item that
                // clears a profile in createProfileMenu.
                if ((s.getProfileId() != null) && !"".equals(s.getProfileId())) {
                    return s.getProfileName();
                } else {
                    return "None";
                }
            }
        });
        configs.add(profileConfig);

        ColumnModel cm = new ColumnModel(configs);
        contentPanel = new FullContentPanel();
        ToolBar buttonBar = createButtonBar();
        contentPanel.add(buttonBar);
        contentPanel.setTopComponent(
                new InlineHelpPanel(tcatModule.getServerConstants().servers_Tip(), 17));

        // Starts with the buttons disabled, since a new grid has no selection.
        toggleToolbarButtons(false);

        BasicGrid<BeanModel> grid = new BasicGrid<BeanModel>(store, cm);
        grid.setId("SERVER_REGISTERED_GRID_ID");
        // The Profile column takes up any spare grid width.
        grid.setAutoExpandColumn("profileName");
        grid.addPlugin(selectionModel);
        grid.setSelectionModel(selectionModel);
        grid.addListener(Events.CellClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                GridEvent ge = (GridEvent) be;
                // Column indexes follow the order in configs: 0 checkbox, 1 status, 2 name. Only a
                // click on the name opens the server page.
                if (ge.getColIndex() == 2) {
                    BeanModel server = store.getAt(ge.getRowIndex());
                    // Changing the history token moves to that server's page.
                    History.newItem("server/" + server.get("id"));
                }
            }
        });

        // Rows are matched by id, so two models for the same server count as equal.
        grid.getStore().setModelComparer(new ModelComparer<BeanModel>() {
            public boolean equals(BeanModel m1, BeanModel m2) {
                if (m1 == null || m2 == null) {
                    return true;
                }

                String id1 = (String) m1.get("id");
                String id2 = (String) m2.get("id");
                return id1.equals(id2);
            }
        });
        contentPanel.add(grid);

        panel.add(contentPanel);
    }

    /**
     * Clears the shown flag and cancels any pending poll, so a poll already in flight finishes
     * without scheduling another.
     */
    @Override
    public void hidePage() {
        super.hidePage();

        shown = false;
        gridRefreshTimer.cancel();
    }

    /**
     * Builds the toolbar: a search filter, then buttons added only when the user holds the
     * matching permission. Restart is checked against the current group rather than as a global
     * permission.
     */
    private ToolbarButtonBar createButtonBar() {
        ToolbarButtonBar buttonBar = new ToolbarButtonBar();
        buttonBar.setId("SERVER_TABLE_HEADERS_ID");
        
        // Keeps a row when the typed text occurs, ignoring case, in the name, version, profile
        // name, hosts or groups. Lists are compared by their toString form, so a host list reads
        // like [alpha, beta] and any text inside it matches.
        SearchStoreFilterField<BeanModel> filter = new SearchStoreFilterField<BeanModel>() {
            protected boolean doSelect(Store<BeanModel> store,
                                        BeanModel parent,
                                        BeanModel record,
                                        String property,
                                        String filter) {
                GWT.log("Enter do select");
                String name = (String) record.get("name");
                name = name.toLowerCase();
                String type = (String) record.get("type");
                type = type.toLowerCase();
                // A missing profile name, host list or group list counts as an empty string, which
                // only matches an empty filter.
                String profile = "";
                if (record.get("profileName") != null)
                {
                	profile = (String) record.get("profileName");
                	profile = profile.toLowerCase();
                }
                List hostsList = (List) record.get("hosts");
                String hosts = "";
                if (hostsList != null) {
                    hosts = hostsList.toString();
                    hosts = hosts.toLowerCase();
                }
                List groupsList = (List) record.get("groups");
                String groups = "";
                if (groupsList != null) {
                    groups = groupsList.toString();
                    groups = groups.toLowerCase();
                }
                return name.indexOf(filter.toLowerCase()) != -1
                        || hosts.indexOf(filter.toLowerCase()) != -1
                		|| type.indexOf(filter.toLowerCase()) != -1
                		|| profile.indexOf(filter.toLowerCase()) != -1
                		|| groups.indexOf(filter.toLowerCase()) != -1;
                        
            }
        };
        filter.setToolTip(tcatModule.getServerConstants().servers_TabSearch());
        // The filter is bound to the store just created, so it is rebuilt with each doShowPage.
        filter.bind(store);
        buttonBar.add(filter);

        // Pushes the buttons that follow to the right-hand end of the bar.
        buttonBar.add(new FillToolItem());

        if (galaxy.hasPermission("SERVER_REGISTER")) {
            ToolbarButton newBtn = new ToolbarButton("New Server");
            newBtn.setId("SERVER_BUTTON_NEW_SERVER_ID");
            newBtn.setToolTip(tcatModule.getServerConstants().servers_NewServerBtn());
            newBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
                public void componentSelected(ToolbarButtonEvent ce) {
                    // Goes to the new-server page through the history token.
                    History.newItem("servers/new");
                }
            });
            buttonBar.add(newBtn);
        }

        if (galaxy.hasPermission("MANAGE_SERVER_GROUPS")) {
            groupBtn = new ToolbarButton("Add to Group");
            groupBtn.setId("SERVER_BUTTON_ADD_TO_GROUP_ID");
            groupBtn.setToolTip(tcatModule.getServerConstants().servers_AddToGroupBtn());
            // The menu is built from whatever groups are known now; setServerGroups rebuilds it
            // when the groups arrive.
            groupBtn.setMenu(createGroupMenu(ACTION_ADD_TO_GROUP, "SERVER_BUTTON_ADD_TO_GROUP_LIST_ID"));
            buttonBar.add(groupBtn);

            // Created in the same block as groupBtn, so setServerGroups can rely on removeGroupBtn
            // whenever groupBtn is set.
            removeGroupBtn = new ToolbarButton("Remove from Group");
            removeGroupBtn.setId("SERVER_BUTTON_REMOVE_FROM_GROUP_ID");
            removeGroupBtn.setToolTip(tcatModule.getServerConstants().servers_RemoveFromGroupBtn());
            removeGroupBtn.setMenu(createGroupMenu(ACTION_REMOVE_FROM_GROUP, "SERVER_BUTTON_REMOVE_FROM_GROUP_LIST_ID"));
            buttonBar.add(removeGroupBtn);
        }

        if (galaxy.hasPermission("MANAGE_SERVER_PROFILES")) {
            profileBtn = new ToolbarButton("Set Profile");
            profileBtn.setId("SERVER_BUTTON_SET_PROFILE_ID");
            profileBtn.setToolTip(tcatModule.getServerConstants().servers_SetProfileBtn());
            // The profile menu is filled asynchronously once the profile list is returned.
            profileBtn.setMenu(createProfileMenu());
            buttonBar.add(profileBtn);
        }

        // groupId may be null here when all servers are shown.
        if (galaxy.hasPermissionForServerGroup(groupId, "SERVER_RESTART")) {
            restartBtn = new ToolbarButton("Restart");
            restartBtn.setId("SERVER_BUTTON_RESTART_ID");
            restartBtn.setToolTip(tcatModule.getServerConstants().servers_RestartBtn());
            restartBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
                public void componentSelected(ToolbarButtonEvent ce) {
                    warnRestartSelectedServers();
                }
            });
            buttonBar.add(restartBtn);
        }

        if (galaxy.hasPermission("SERVER_UNREGISTER")) {
            unregisterBtn = new ToolbarButton("Unregister");
            unregisterBtn.setId("SERVER_BUTTON_UNREGISTER_ID");
            unregisterBtn.setToolTip(tcatModule.getServerConstants().servers_UnregisterBtn());
            unregisterBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
                public void componentSelected(ToolbarButtonEvent ce) {
                    warnUnregisterSelectedServers();
                }
            });
            buttonBar.add(unregisterBtn);
        }
        return buttonBar;
    }

    /**
     * Asks for confirmation and unregisters the selection only when the Yes button is clicked.
     */
    protected void warnUnregisterSelectedServers() {
        Listener<MessageBoxEvent> confirmListener = new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent ce) {
                Button btn = ce.getButtonClicked();
                if ("yes".equals(btn.getItemId())) {
                    unregisterSelectedServers();
                }
            }
        };
        MessageBox.confirm("Confirm", tcatModule.getServerConstants().servers_UnregisterConf(), confirmListener);
    }

    /**
     * Same confirmation pattern as unregister, but the restart path first checks that every
     * selected server supports it.
     */
    protected void warnRestartSelectedServers() {
        Listener<MessageBoxEvent> confirmListener = new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent ce) {
                Button btn = ce.getButtonClicked();
                if ("yes".equals(btn.getItemId())) {
                    restartSelectedServers();
                }
            }
        };
        MessageBox.confirm("Confirm", "Are you sure you want to restart the selected servers?", confirmListener);
    }

    /**
     * Asks the service whether JVM restart is enabled for all selected servers before doing
     * anything. Only when it is does the page clear itself, show the progress popup and send the
     * restart.
     */
    protected void restartSelectedServers() {
        // check if JVM restart is supported
        final Map<String, String> selected = getSelectedServers();
        // The selection is copied into a list now, so the ids sent later do not depend on the
        // selection at that time.
        final List<String> selectedList = new ArrayList<String>(selected.keySet());
        tcatModule.getTcatService().isJvmRestartEnabled(selectedList, new AbstractCallback<Boolean>(menuPanel) {
            public void onCallSuccess(Boolean remoteJvmRestartEnabled) {
                if (!remoteJvmRestartEnabled) {
                    // show a warning
                    // restart is not enabled on one or more servers, abort.
                    Listener<MessageBoxEvent> listener = new Listener<MessageBoxEvent>() {
                        // Nothing is done when the alert is closed.
                        public void handleEvent(MessageBoxEvent be) {
                        }
                    };
                    MessageBox.alert("Cannot restart server(s)", "Restarts are not supported on one or more of the selected servers!", listener);
                } else {
                    // The panel is cleared so the grid cannot be used while the restart runs;
                    // doShowPage rebuilds it afterwards.
                    panel.clear();
                    progressIndicatorPopup.show();
                    restartServers(selectedList);
                }
            }

            // A failed check is logged and shown. No restart is attempted.
            public void onCallFailure(Throwable caught) {
                GWT.log("Failed to determine if JVM Restart is enabled", null);
                super.onFailure(caught);
            }
        });
    }

    /**
     * Sends the restart and, on success or failure, hides the progress popup and rebuilds the page
     * with doShowPage, because restartSelectedServers cleared it.
     */
    protected void restartServers(List<String> selectedList) {
        tcatModule.getTcatService().restartServers(selectedList, new AbstractCallback(menuPanel) {
            public void onCallSuccess(Object o) {
                progressIndicatorPopup.hide();
                doShowPage();
                // Runs after doShowPage has made a new selection model, so it acts on the new
                // grid.
                selectionModel.deselectAll();
            }

            public void onCallFailure(Throwable caught) {
                progressIndicatorPopup.hide();
                doShowPage();
                super.onFailure(caught);
            }
        });
    }

    /**
     * Clears the page and shows progress, then unregisters the selected servers. The service
     * answers with a map from server id to error, and only servers missing from that map are taken
     * out of the store and the menu panel.
     */
    protected void unregisterSelectedServers() {
        panel.clear();
        progressIndicatorPopup.show();

        // Keeps the id to name map so that error messages can name the servers that failed.
        final Map<String, String> selected = getSelectedServers();
        List<String> selectedList = new ArrayList<String>(selected.keySet());

        tcatModule.getTcatService().unregisterServers(selectedList,
                new AbstractCallback<Map<String, Exception>>(menuPanel) {
                    public void onCallFailure(Throwable caught) {
                        progressIndicatorPopup.hide();
                        // The panel was cleared above, so even a failed call must rebuild the
                        // page.
                        doShowPage();
                        super.onFailure(caught);
                    }

                    public void onCallSuccess(Map<String, Exception> errors) {
                        progressIndicatorPopup.hide();

                        if (errors != null && errors.size() > 0) {
                            // Builds one message for the whole batch from the names in selected
                            // and the errors keyed by id.
                            menuPanel.setMessage(new HTML(TcatUIUtil.getBulkItemExceptionMessage(
                                    "unregistering", "Could not unregister server {0}", selected, errors)));

                            // only remove the successfully unregistered ones
                            for (BeanModel server : selectionModel.getSelectedItems()) {
                                // The model id is used as the key into errors, which is keyed by
                                // server id.
                                if (!errors.containsKey(server.get("id"))) {
                                    store.remove(server);
                                    menuPanel.unregisterServer(server);
                                }
                            }
                        } else {
                            for (BeanModel server : selectionModel.getSelectedItems()) {
                                store.remove(server);
                                menuPanel.unregisterServer(server);
                            }
                        }

                        // The total count is fetched again so the menu's all-servers entry shows
                        // the number left after removal.
                        tcatModule.getTcatService().getTotalServerCount(new AsyncCallback<Long>() {
                            public void onFailure(Throwable caught) {
                                GWT.log("Could not get server count", caught);
                            }

                            public void onSuccess(Long result) {
                                menuPanel.refreshAllGroup(result);
                            }
                        });

                        selectionModel.deselectAll();

                        // Rebuilds the cleared page, which also reloads the list from the service.
                        doShowPage();
                    }
                });
    }

    /**
     * The action is stored in each item's listener, so the same builder serves both the add and
     * the remove menus.
     */
    private Menu createGroupMenu(final int action, String id) {
        Menu menu = new Menu();
        menu.setId(id);

        if (serverGroups != null) {          
            addGroupsToMenu(menu, serverGroups, action, "");
        }
        return menu;
    }

    /**
     * The None item is added right away and clears the profile by sending a null id and name. The
     * profile items are added to the same menu when getServerProfiles answers.
     */
    private Menu createProfileMenu() {
        final Menu menu = new Menu();

        MenuItem mitem = new MenuItem("None");
        mitem.setIcon(IconHelper.create("images/text.png"));
        // None has no profile id, matching the null profile id sent when it is chosen.
        mitem.setId(null);
        mitem.addSelectionListener(new SelectionListener<MenuEvent>() {
            public void componentSelected(MenuEvent menuEvent) {               
                Collection<String> ids = new ArrayList<String>(getSelectedServers().keySet());
                setProfileForServers(ids, null, null);
            }
        });
        menu.add(mitem);

        tcatModule.getTcatService().getServerProfiles(new AbstractCallback<List<ServerProfile>>(menuPanel) {
            public void onCallSuccess(List<ServerProfile> profiles) {
                for (final ServerProfile sprofile : profiles) {
                    MenuItem mitem = new MenuItem(sprofile.getName());
                    mitem.setId(sprofile.getId());
                    mitem.addSelectionListener(new SelectionListener<MenuEvent>() {
                        public void componentSelected(MenuEvent menuEvent) {
                            Collection<String> ids = new ArrayList<String>(getSelectedServers().keySet());
                            // Each item keeps its own profile, because the loop variable is final
                            // and captured by the listener.
                            setProfileForServers(ids, sprofile.getId(), sprofile.getName());
                        }
                    });
                    menu.add(mitem);
                }
            }
        });

        return menu;
    }

    /**
     * The grid is changed only after the service confirms; on failure AbstractCallback handles it
     * and the rows stay as they were.
     */
    private void setProfileForServers(Collection<String> serverIds,
                                      final String profileId,
                                      final String profileName) {
        tcatModule.getTcatService().setProfileForServers(serverIds, profileId, new AbstractCallback(menuPanel) {
            public void onCallSuccess(Object o) {
                updateServerProfileStore(profileId, profileName);
            }
        });
    }

    /**
     * Copies the new profile onto the beans of the rows still selected when the answer comes, then
     * refreshes those rows.
     */
    private void updateServerProfileStore(String profileId, String profileName) {
        List<BeanModel> selected = selectionModel.getSelectedItems();

        for (BeanModel serverModel : selected) {
            Server server = (Server) serverModel.getBean();
            server.setProfileId(profileId);
            server.setProfileName(profileName);

            store.update(serverModel);
        }
    }

    /**
     * Flattens the group tree into one menu, depth first, with each item labelled by its path. A
     * group Prod with child Web gives the items Prod and Prod/Web. Every item carries the group's
     * id.
     */
    private void addGroupsToMenu(Menu menu, List<ServerGroup> groups, final int action, String parent) {
        for (final ServerGroup sgroup : groups) {
            MenuItem mitem = new MenuItem(parent + sgroup.getName());
            mitem.setIcon(IconHelper.create("galaxy-plugins/images/tree/server-group.gif"));
            mitem.setId(sgroup.getId());
            mitem.addSelectionListener(new SelectionListener<MenuEvent>() {
                public void componentSelected(MenuEvent menuEvent) {
                    Collection<String> ids = new ArrayList<String>(getSelectedServers().keySet());
    
                    // Each action opens its own confirmation dialog, so the group refresh below
                    // runs before the user has answered.
                    if (action == ACTION_ADD_TO_GROUP) {
                        addSelectedToGroup(ids, sgroup);
                    }
    
                    if (action == ACTION_REMOVE_FROM_GROUP) {
                        removeSelectedFromGroup(ids, sgroup);
                    }
                    menuPanel.refreshGroups();
                }
            });
            menu.add(mitem);
            if (sgroup.getChildren() != null) {
                addGroupsToMenu(menu, sgroup.getChildren(), action, parent + sgroup.getName() + "/");
            }
        }
    }

    /**
     * Stores and sorts the given list in place, which changes the caller's list too. If the group
     * buttons exist, it rebuilds both menus so they list the new groups.
     */
    public void setServerGroups(List<ServerGroup> serverGroups) {
        this.serverGroups = serverGroups;
        Collections.sort(serverGroups);
        if (groupBtn != null) {         
            groupBtn.setMenu(createGroupMenu(ACTION_ADD_TO_GROUP, "SERVER_BUTTON_ADD_TO_GROUP_LIST_ID"));
            removeGroupBtn.setMenu(createGroupMenu(ACTION_REMOVE_FROM_GROUP, "SERVER_BUTTON_REMOVE_FROM_GROUP_LIST_ID"));
        }
    }
    /**
     * Maps the id of each selected server to its name; two selected rows with the same id give one
     * entry.
     */
    private Map<String, String> getSelectedServers() {
        List<BeanModel> selected = selectionModel.getSelectedItems();
        Map<String, String> ids = new HashMap<String, String>();
        for (BeanModel model : selected) {
            Server server = (Server) model.getBean();
            ids.put(server.getId(), server.getName());
        }
        return ids;
    }

    /**
     * Three-way dialog: Yes removes the servers and also updates deployments, No removes them
     * without that update, and Cancel stops before any call is made.
     */
    private void removeSelectedFromGroup(final Collection<String> ids, final ServerGroup sgroup) {
        Listener<MessageBoxEvent> confirmListener = new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent ce) {
                Button btn = ce.getButtonClicked();
                boolean updateDeployments = false;
                if ("yes".equals(btn.getItemId())) {
                    updateDeployments = true;
                }
                if ("cancel".equals(btn.getItemId())) {
                    return;
                }

                // On success only the rows still selected are updated; the service call itself
                // covers every id in the collection.
                tcatModule.getTcatService().removeFromGroup(ids, sgroup.getId(), updateDeployments,
                        new AbstractCallback(menuPanel) {
                            public void onCallSuccess(Object o) {
                                updateServerGroupStore(ACTION_REMOVE_FROM_GROUP, sgroup);
                            }
                        });
            }
        };
        ExtendedMessageBox.confirmCancel("", tcatModule.getServerConstants().servers_ModifyGroupConf(), confirmListener);
    }

    /**
     * Same three-way dialog as removeSelectedFromGroup: Yes also updates deployments, No does not,
     * and Cancel aborts.
     */
    private void addSelectedToGroup(final Collection<String> ids, final ServerGroup sgroup) {
        Listener<MessageBoxEvent> confirmListener = new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent ce) {
                Button btn = ce.getButtonClicked();
                boolean updateDeployments = false;
                if ("yes".equals(btn.getItemId())) {
                    updateDeployments = true;
                }
                if ("cancel".equals(btn.getItemId())) {
                    return;
                }

                tcatModule.getTcatService().addToGroup(ids, sgroup.getId(), updateDeployments,
                        new AbstractCallback(menuPanel) {
                            public void onCallSuccess(Object o) {
                                updateServerGroupStore(ACTION_ADD_TO_GROUP, sgroup);
                            }
                        });
            }
        };

        ExtendedMessageBox.confirmCancel("", tcatModule.getServerConstants().servers_ModifyGroupConf(), confirmListener);
    }

    /**
     * Update the modified servers in the store.
     *
     * @param action either remove or add
     * @param sg     the modified group
     */
    private void updateServerGroupStore(int action, ServerGroup sg) {
        // clear group in menu
        menuPanel.clearServers(sg.getId());
        
        // Patches the group list of each selected bean instead of reloading, so the grid shows the
        // change at once.
        List<BeanModel> selected = selectionModel.getSelectedItems();
        for (BeanModel serverModel : selected) {
            Server server = (Server) serverModel.getBean();
            List<ServerGroup> currentGroups = server.getGroups();
            if (action == ACTION_REMOVE_FROM_GROUP) {
                // Removal compares ids and stops after the first match, so only one entry for the
                // group is removed.
                for (Iterator<ServerGroup> itr = currentGroups.iterator(); itr.hasNext(); ) {
                    ServerGroup group = itr.next();
                    if (group.getId().equals(sg.getId())) {
                        itr.remove();
                        break;
                    }
                }
            }
            if (action == ACTION_ADD_TO_GROUP) {
                // Adding relies on ServerGroup equality to skip a group the server already has.
                if (!currentGroups.contains(sg)) {
                    currentGroups.add(sg);
                }
                server.setGroups(currentGroups);
            }
            
            store.update(serverModel);
        }
        menuPanel.refreshGroups();
    }

    /**
     * Turns all five action buttons on or off together; any button whose permission was missing is
     * still null in this list.
     */
    private void toggleToolbarButtons(boolean state) {
        WidgetUtil.setComponentState(Arrays.asList(new ToolbarButton[] { groupBtn, restartBtn, removeGroupBtn,
                unregisterBtn, profileBtn }), state);
    }

    public ContentPanel getContentPanel() {
        return this.contentPanel;
    }
}
