/*
 * Builds the server navigation menu: a GXT tree with an "All" node, an optional "Unregistered"
 * node and one node per server group, whose server leaves are fetched on demand, plus New, Rename
 * and Delete group buttons. init registers the history tokens that route pages into this panel,
 * and the tree itself is built on first show by createGroups, which then loads the groups and the
 * All count from the async service. History and tree selection drive each other: selecting a node
 * pushes its token, and a token change selects the matching group or server. Server lists are
 * cached per group id, and maps from ids to tree nodes let later renames, clears and
 * unregistrations find the nodes already in the store.
 */
package com.garletia.tcat.client.ui.server;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseTreeLoader;
import com.extjs.gxt.ui.client.data.BaseTreeModel;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.ModelIconProvider;
import com.extjs.gxt.ui.client.data.ModelKeyProvider;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.TreeModel;
import com.extjs.gxt.ui.client.data.TreeModelReader;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.event.TreePanelEvent;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.store.StoreSorter;
import com.extjs.gxt.ui.client.store.TreeStore;
import com.extjs.gxt.ui.client.util.IconHelper;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.treepanel.TreePanel;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.tcat.Server;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.TcatServiceAsync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.web.client.Galaxy;
import org.mule.galaxy.ee.web.client.util.UIUtil;
import org.mule.galaxy.web.client.PageInfo;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * Receives every GWT history change once init has registered it, and turns "servers/…" and
 * "server/…" tokens into tree selections.
 */
public class ServerMenuPanel extends MenuPanel implements ValueChangeHandler<String> {

    /**
     * Both strings are stored under the model key "type"; the loader, icon provider, sorter and
     * selection listener branch on them, and nodes without a "type" ("All", "Unregistered") fall
     * through to their default cases.
     */
    private static final String SERVER_GROUP_MODEL_TYPE = "serverGroup";
    private static final String SERVER_MODEL_TYPE = "server";
    private final Galaxy galaxy;
    private ContentPanel panel;
    private ServerListPanel serverListPanel;
    private ToolbarButton addBtn;
    private ToolbarButton deleteBtn;
    private ToolbarButton renameBtn;
    private TreePanel<ModelData> tree;
    private TreeStore<ModelData> store;
    /**
     * Server bean lists keyed by group id, including "all"; selectServer uses a cached list
     * instead of fetching, and clearServers drops an entry so that the next select or expand
     * fetches again.
     */
    private Map<String, List<BeanModel>> groupIdToServersCache = new HashMap<String, List<BeanModel>>();
    /**
     * One tree node per group and server, keyed "groupId/serverId"; updateServer renames every node
     * of a server.
     */
    private Map<String, TreeModel> serverIdToModel = new HashMap<String, TreeModel>();
    /**
     * Group id to tree node, filled by toModel and for "all"; selectServerGroup, clearServers,
     * deleteGroup and unregisterServer look nodes up here rather than searching the store.
     */
    private Map<String, ModelData> groupIdToModel = new HashMap<String, ModelData>();
    private BaseTreeModel all;
    /**
     * Last list returned by refreshGroups, shared with serverListPanel; saveServerGroup and
     * deleteGroup edit it in place and hand it on again.
     */
    protected List<ServerGroup> serverGroups = new ArrayList<ServerGroup>();
    /**
     * Created only when the user has SERVER_REGISTER, and loadUnregisteredCount runs only under
     * that same permission, so the count callback always has a node to write to.
     */
    private BaseTreeModel unreg;
    private TcatServiceAsync tcatService;
    private final TcatModule tcatModule;

    /**
     * Only keeps references; no widgets or pages exist until init and the first show.
     */
    public ServerMenuPanel(TcatModule module) {
        this.tcatModule = module;
        this.galaxy = module.getGalaxy();
        this.tcatService = module.getTcatService();
    }

    public void init() {
        this.serverListPanel = new ServerListPanel(this, tcatModule);
        createPageInfo("servers", serverListPanel);
        createPageInfo("servers/new", new ServerForm(this, tcatModule));
        createPageInfo("servers/*", serverListPanel);
        createPageInfo("server/*", new ServerInfoPanel(this, tcatModule));
        createPageInfo("discovery", new DiscoveryPanel(this, tcatModule));

        // Registered early, but onValueChange ignores events while isFirstShow() is true, so
        // tokens are only applied once the tree exists.
        History.addValueChangeHandler(this);
        setId("serversTabBody");
    }

    @Override
    protected void onFirstShow() {
        // The tree, toolbar and first service calls are created lazily on the first display, not
        // in init.
        super.onFirstShow();
        createGroups();
    }

    /**
     * Builds the tree container and toolbar, starts the group and count requests, then selects a
     * node from the token that is current at that moment.
     */
    protected void createGroups() {
        panel = new ContentPanel();
        panel.setCollapsible(false);
        panel.setHeaderVisible(false);
        panel.setLayout(new FitLayout());
        panel.addStyleName("tree-container");

        tree = createServerGroupTree(panel);

        ToolbarButtonBar actionBar = new ToolbarButtonBar();
        // One listener serves all three buttons and tells them apart by identity against the
        // addBtn, renameBtn and deleteBtn fields, which are assigned below before any button can
        // be clicked.
        final SelectionListener<ToolbarButtonEvent> btnListener = new SelectionListener<ToolbarButtonEvent>() {
            public void componentSelected(final ToolbarButtonEvent event) {
                ToolbarButton btn = event.getToolbarButton();

                // Selection is read at click time; with nothing selected gid and name stay null,
                // which only New Group tolerates.
                final ModelData selectedItem = tree.getSelectionModel()
                        .getSelectedItem();
                boolean itemSelected = selectedItem != null;
                String gid;
                String name;
                if (itemSelected) {
                    // For group nodes "id" holds the group id that toModel set.
                    gid = selectedItem.get("id");
                    name = selectedItem.get("name");
                } else {
                    gid = null;
                    name = null;
                }

                if (btn == addBtn) {
                    final MessageBox box = MessageBox.prompt("New Group",
                            tcatModule.getServerConstants().newGroupDlg_Tip());
                    box.addCallback(new Listener<MessageBoxEvent>() {

                        public void handleEvent(MessageBoxEvent be) {
                            // When UIUtil.validatePromptInput reports false the handler stops and
                            // nothing is saved.
                            if (!UIUtil.validatePromptInput(be,
                                    "Group name is required"))
                                return;

                            // Duplicate check is case-insensitive against serverGroups, so "prod"
                            // is rejected when "Prod" exists; the close is cancelled and the box
                            // shown again with an error so the user can edit the name.
                            if (!isGroupNameUnique(be.getValue())) {
                                be.setCancelled(true);
                                be.getMessageBox().show();
                                be.getMessageBox().getTextBox()
                                        .forceInvalid("Group name must be unique");
                                return;
                            }

                            // The group is sent with a null id; saveServerGroup stores the id that
                            // the service returns.
                            ServerMenuPanel.this
                                    .saveServerGroup(new ServerGroup(null, be
                                            .getValue()));
                        }
                    });

                } else if (btn == renameBtn) {
                    // The selection listener enables Rename only for group nodes, and the
                    // itemSelected check stops an empty selection from opening the prompt.
                    if (itemSelected) {
                        final MessageBox box = MessageBox.prompt(
                                "Rename Group",
                                tcatModule.getServerConstants()
                                        .renameGroupDlg_Tip());
                        // The prompt is prefilled with the current name.
                        box.getTextBox().setValue(name);
                        box.addCallback(new Listener<MessageBoxEvent>() {

                            public void handleEvent(MessageBoxEvent be) {
                                if (!UIUtil.validatePromptInput(be,
                                        "Group name is required"))
                                    return;

                                // selectedItem was captured at click time, so the rename applies
                                // to that node even if the selection moves while the prompt is
                                // open.
                                renameServerGroup(selectedItem, be.getValue());
                            }
                        });
                    }
                } else if (btn == deleteBtn) {
                    if (itemSelected) {
                        // A final copy is needed for the anonymous listener to read the group id.
                        final String gid2 = gid;
                        Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
                            public void handleEvent(MessageBoxEvent ce) {
                                Button btn = ce.getButtonClicked();
                                // Only the button whose item id is "yes" deletes; any other choice
                                // leaves the group alone.
                                if ("yes".equals(btn.getItemId())) {
                                    deleteGroup(gid2);
                                }
                            }
                        };
                        MessageBox.confirm("Confirm", tcatModule
                                .getServerMessages().servers_DeleteGroupConf(
                                        name), l);
                    }
                }
            }
        };
        // The fill item comes first so the group buttons after it sit at the right end of the bar.
        actionBar.add(new FillToolItem());

        addBtn = new ToolbarButton("New Group", btnListener);
        addBtn.setId("SERVER_PANEL_BUTTON_GROUP_NEW_ID");
        addBtn.setToolTip(tcatModule.getServerConstants().servers_NewGroupBtn());
        renameBtn = new ToolbarButton("Rename", btnListener);
        renameBtn.setId("SERVER_PANEL_BUTTON_GROUP_RENAME_ID");
        renameBtn.setToolTip(tcatModule.getServerConstants().servers_RenameGrpBtn());
        deleteBtn = new ToolbarButton("Delete", btnListener);
        deleteBtn.setToolTip(tcatModule.getServerConstants().servers_DeleteGroupBtn());
        deleteBtn.setId("SERVER_PANEL_BUTTON_GROUP_DELETE_ID");

        // Buttons are always created, because the selection listener calls setEnabled on them, but
        // they are only put on the bar for users with MANAGE_SERVER_GROUPS.
        if (galaxy.hasPermission("MANAGE_SERVER_GROUPS")) {
            actionBar.add(addBtn);
            actionBar.add(renameBtn);
            actionBar.add(deleteBtn);
        }

        panel.setTopComponent(actionBar);

        addMenuItem(panel);

        // Groups and the total count are requested independently, so their replies may arrive in
        // either order; each reply updates only its own nodes.
        refreshGroups();

        tcatModule.getTcatService().getTotalServerCount(new AsyncCallback<Long>() {
            public void onFailure(Throwable caught) {
                GWT.log("Could not get server count", caught);
            }

            public void onSuccess(Long result) {
                // Writes the count into the "All" node's label, e.g. 12 gives "All (12)".
                refreshAllGroup(result);
            }
        });

        // Starting selection comes from the token once: "server/42/info" splits to ["server",
        // "42", "info"], so server 42 is selected; an empty token or "servers" selects "All".
        String token = History.getToken();
        if (token.startsWith("server/")) {
            String id = token.split("/")[1];
            // Nothing is selected yet, so selectServer falls back to "All" and fetches its servers
            // to find the leaf.
            selectServer(id);
        } else if (token.equals("") || token.equals("servers")) {
            tree.getSelectionModel().select(all, false);
        }
    }

    /**
     * Compares against the last list loaded by refreshGroups. serverGroups is empty until that call
     * returns.
     */
    private boolean isGroupNameUnique(String name) {
        // Compares against the last list loaded by refreshGroups, ignoring case.
        for (ServerGroup sg : serverGroups) {
            if (sg.getName().equalsIgnoreCase(name))
                return false;
        }

        return true;
    }

    /**
     * Finds the top-level node with id "all", scanning from the last child, and rewrites its count
     * and label; if no such node is in the store, nothing changes.
     */
    void refreshAllGroup(Long count) {
        BaseTreeModel allGroup = null;
        for (int i = store.getChildCount() - 1; i >= 0; i--) {
            ModelData child = store.getChild(i);
            String id = child.get("id");
            if ("all".equalsIgnoreCase(id)) {
                allGroup = (BaseTreeModel) child;
                break;
            }
        }
        if (allGroup != null) {
            allGroup.set("serverCount", count);
            allGroup.set("renderedName", getAllRenderedName() + " (" + count + ")");
        }
    }

    /**
     * Fetches the groups and merges them into the store's top level: known nodes are updated in
     * place, new ones inserted, and nodes for groups no longer returned are removed, except "all"
     * and "unregistered".
     */
    protected void refreshGroups() {
        tcatService.getServerGroups(true, new AbstractCallback<List<ServerGroup>>(this) {
            @Override
            public void onCallSuccess(List<ServerGroup> serverGroups) {
                ServerMenuPanel.this.serverGroups = serverGroups;
                serverListPanel.setServerGroups(serverGroups);
                int totalServerCount = 0;

                // maintain order as some groups can be updated
                int index = 1; // we always start after the 'all' group
                // index moves on for every returned group, so a new group is inserted at its list
                // position after "All"; with [A, B] where only B is new, B goes to slot 2.
                for (ServerGroup serverGroup : serverGroups) {
                    BaseTreeModel group = null;
                    // Looks for an existing node with this group id among the top-level children.
                    for (int i = store.getChildCount() - 1; i >= 0; i--) {
                        ModelData child = store.getChild(i);
                        String id = child.get("id");
                        if (serverGroup.getId().equals(id)) {
                            group = (BaseTreeModel) child;
                        }
                    }

                    if (group == null) {
                        group = toModel(serverGroup);
                        store.insert(group, index, true);
                    } else {
                        // The existing node object is kept, so its loaded server children and any
                        // selection survive; only the count and label change.
                        group.set("serverCount", serverGroup.getServerCount());

                        group.set("renderedName", serverGroup.getName() + " (" + serverGroup.getServerCount() + ")");
                    }

                    // Selects the node whose token equals the current history token, e.g.
                    // "servers/7" once group 7 appears; an already selected node is left alone so
                    // no extra selection change fires.
                    if (History.getToken().equals(group.get("token")) && !tree.getSelectionModel().isSelected(group)) {
                        tree.getSelectionModel().select(group, false);
                    }
                    index++;

                }
                // Removal pass: any top-level node whose id matches no returned group goes, apart
                // from the fixed "all" and "unregistered" nodes.
                for (int i = store.getChildCount() - 1; i >= 0; i--) {
                    ModelData child = store.getChild(i);
                    String id = child.get("id");
                    boolean found = false;
                    for (ServerGroup group : serverGroups) {
                        if (group.getId().equals(id)) {
                            found = true;
                        }
                    }
                    if (!"all".equals(id) && !"unregistered".equals(id) && !found) {
                        store.remove(child);
                    }
                }

                // Same token check for "All", whose token is "servers/all".
                if (History.getToken().equals(all.get("token")) && !tree.getSelectionModel().isSelected(all)) {
                    tree.getSelectionModel().select(all, false);
                }
            }
        });

        // The unregistered count is fetched only with SERVER_REGISTER, the same condition under
        // which the unreg node is created.
        if (galaxy.hasPermission("SERVER_REGISTER")) {
            loadUnregisteredCount();
        }
    }

    /**
     * Adds a node for each group under parent, recursing into child groups and expanding parent
     * whenever a group has children.
     */
    protected void populate(List<ServerGroup> serverGroups, TreeModel parent) {
        for (ServerGroup serverGroup : serverGroups) {
            BaseTreeModel group = toModel(serverGroup);
            parent.add(group);

            if (serverGroup.getChildren() != null) {
                populate(serverGroup.getChildren(), group);
                tree.setExpanded(parent, true);
            }
        }
    }

    /**
     * Builds a group node: "Prod" with id "g1" and 3 servers gives label "Prod (3)" and token
     * "servers/g1". It also registers the node in groupIdToModel, replacing any earlier node for
     * that id.
     */
    protected BaseTreeModel toModel(ServerGroup group) {
        BaseTreeModel groupModel = new BaseTreeModel();
        groupModel.set("renderedName", group.getName() + " (" + group.getServerCount() + ")");
        groupModel.set("name", group.getName());
        groupModel.set("id", group.getId());
        groupModel.set("token", "servers/" + group.getId());
        groupModel.set("type", SERVER_GROUP_MODEL_TYPE);
        groupModel.set("serverGroup", group);
        groupIdToModel.put(group.getId(), groupModel);
        return groupModel;
    }

    /**
     * Single source for the "All" label, used for the count label and as the heading fallback.
     */
    private String getAllRenderedName() {
        return "All";
    }

    @SuppressWarnings("unchecked")
    private TreePanel<ModelData> createServerGroupTree(LayoutContainer treeContainer) {
        // Groups and "All" report children even before any are loaded, so they show as expandable;
        // servers and "Unregistered" are leaves.
        BaseTreeLoader<ModelData> loader = new BaseTreeLoader<ModelData>(new TreeModelReader()) {
            @Override
            public boolean hasChildren(ModelData parent) {
                return (SERVER_GROUP_MODEL_TYPE.equals(parent.get("type")) || "all".equals(parent.get("id")));
            }
        };

        // Keys are the "id" values; server nodes use "groupId/serverId", so one server listed
        // under two groups still has distinct keys.
        store = new TreeStore<ModelData>(loader);
        // With change monitoring on, later set calls on nodes (counts, names) are picked up by the
        // store.
        store.setMonitorChanges(true);
        store.setKeyProvider(new ModelKeyProvider<ModelData>() {
            public String getKey(ModelData model) {
                return (String) model.get("id");
            }
        });

        // GXT asks the loader only before a node's first load; an empty group would then turn
        // into a leaf and never fire Events.Expand, so the loader is asked every time.
        tree = new TreePanel<ModelData>(store) {
            @Override
            protected boolean hasChildren(ModelData model) {
                return super.hasChildren(model) || store.getLoader().hasChildren(model);
            }
        };
        tree.setId("SERVER_PANEL_TREE_ID");
        tree.setAutoLoad(true);
        // The tree shows renderedName, which carries the counts, while "name" stays the plain name
        // for sorting and headings.
        tree.setDisplayProperty("renderedName");
        tree.addStyleName("left-menu-tree");
        // Groups and servers get their own icons; nodes without a "type" ("All", "Unregistered")
        // get the collection icon.
        tree.setIconProvider(new ModelIconProvider<ModelData>() {
            public AbstractImagePrototype getIcon(ModelData model) {
                if (SERVER_GROUP_MODEL_TYPE.equals(model.get("type"))) {
                    return IconHelper.createPath("galaxy-plugins/images/tree/server-group.gif");
                } else if (SERVER_MODEL_TYPE.equals(model.get("type"))) {
                    return IconHelper.createPath("galaxy-plugins/images/tree/server.gif");
                }

                return IconHelper.createPath("galaxy-plugins/images/tree/server-collection.gif");
            }
        });

        // Sort order: "All" first, then groups by lower-cased name (so "Alpha" comes before
        // "beta"), then the remaining nodes, which compare equal to each other.
        store.setStoreSorter(new StoreSorter<ModelData>() {
            @Override
            public int compare(Store<ModelData> store, ModelData m1, ModelData m2, String property) {
                // put the 'all' group first
                if ("all".equals(m1.get("id"))) {
                    return -1;
                } else if ("all".equals(m2.get("id"))) {
                    return 1;
                }

                boolean isGroup1 = SERVER_GROUP_MODEL_TYPE.equals(m1.get("type"));
                boolean isGroup2 = SERVER_GROUP_MODEL_TYPE.equals(m2.get("type"));
                if (isGroup1 && !isGroup2) {
                    return -1;
                } else if (isGroup2 && !isGroup1) {
                    return 1;
                }

                if (isGroup1 && isGroup2) {
                    String name1 = ((String) m1.get("name")).toLowerCase();
                    String name2 = ((String) m2.get("name")).toLowerCase();
                    return name1.compareTo(name2);
                }
                return 0;
            }
        });

        // Enables Rename and Delete only for group nodes and moves history to the selected node's
        // token, which routes the main page.
        tree.getSelectionModel().addListener(Events.SelectionChange, new SelectionChangedListener<ModelData>() {

            public void selectionChanged(SelectionChangedEvent<ModelData> data) {
                TreeModel selected = (TreeModel) data.getSelectedItem();
                if (selected == null) {
                    deleteBtn.setEnabled(false);
                    renameBtn.setEnabled(false);
                } else {
                    String token = selected.get("token");
                    String name = selected.get("name");
                    boolean isGroup = SERVER_GROUP_MODEL_TYPE.equals(selected
                            .get("type"));
                    deleteBtn.setEnabled(isGroup);
                    renameBtn.setEnabled(isGroup);

                    if (token != null && !isFirstShow()) {
                        // A node selected for the token shown (e.g. server/<id>/<tab>) keeps it.
                        if (!(History.getToken() + "/").startsWith(token + "/")) {
                            // Adding the history item fires a change event, so onValueChange and
                            // the page manager react to the new token.
                            History.newItem(token);
                        }
                        // gross but works
                        String displayName = name;
                        // The "all" node, unreg, the groups and the servers all set "name"; the
                        // fallback is reached only for a node without one.
                        if (name == null) {
                            displayName = getAllRenderedName();
                        }

                        // The list page's content panel may not exist yet, so the heading is set
                        // only once it does.
                        if (serverListPanel.getContentPanel() != null) {
                            serverListPanel.getContentPanel()
                                    .setHeading(displayName + " Servers");
                        }
                    }
                }
            }

        });

        // root only gathers the fixed nodes; its children are added to the store, so "All" and
        // "Unregistered" become top-level nodes.
        BaseTreeModel root = new BaseTreeModel();
        all = new BaseTreeModel();
        all.set("name", "All");
        all.set("renderedName", getAllRenderedName());
        all.set("id", "all");
        all.set("token", "servers/all");
        // Registered so that clearServers("all"), selectServerGroup and unregisterServer can reach
        // the "All" node by id.
        groupIdToModel.put("all", all);
        root.add(all);

        if (galaxy.hasPermission("SERVER_REGISTER")) {
            unreg = new BaseTreeModel();
            unreg.set("id", "unregistered");
            unreg.set("name", "Unregistered");
            unreg.set("renderedName", "Unregistered");
            // This token shows the DiscoveryPanel page that init registers.
            unreg.set("token", "discovery");
            root.add(unreg);
        }

        store.add(root.getChildren(), true);

        treeContainer.add(tree);

        // A group or "All" node with no children fetches its servers when expanded; after
        // clearServers empties a collapsed node, its next expand fetches again.
        tree.addListener(Events.Expand, new Listener<TreePanelEvent<ModelData>>() {
            public void handleEvent(TreePanelEvent<ModelData> be) {
                TreeModel parent = (TreeModel) be.getItem();
                if ((SERVER_GROUP_MODEL_TYPE.equals(parent.get("type")) || "all"
                        .equals(parent.get("id"))) && parent.getChildCount() == 0) {
                    loadServersForGroup(parent, null);
                }
            }
        });
        return tree;
    }

    /**
     * Fetches the first page of up to 200 discovered servers but uses only the total length: 3
     * gives a bold "Unregistered (3)", 0 gives a plain "Unregistered (0)".
     */
    private void loadUnregisteredCount() {
        tcatService.getDiscoveredServers(0, 200,
                new AbstractCallback<PagingLoadResult<Server>>(this) {

                    @Override
                    public void onCallSuccess(PagingLoadResult<Server> result) {
                        String unregString = WidgetHelper.stringIsBold("Unregistered (" + result.getTotalLength() + ")", result.getTotalLength() > 0);

                        unreg.set("renderedName", unregString);
                    }
                });
    }

    /**
     * Renames through the ServerGroup object stored on the node under "serverGroup".
     */
    private void renameServerGroup(final ModelData selectedItem,
                                   final String newName) {
        final ServerGroup selected = (ServerGroup) selectedItem
                .get("serverGroup");
        // The group object is changed locally before the save. If the save fails, the object gets
        // its old name back and the tree label stays as it was.
        final String oldName = selected.getName();
        selected.setName(newName);
        tcatService.saveServerGroup(selected,
                new AbstractCallback<String>(this) {
                    public void onCallSuccess(String s) {
                        // The node changes only after the save succeeds, and the label keeps the
                        // count: "QA" with 4 servers gives "QA (4)". store.update redraws the
                        // node.
                        selectedItem.set("name", newName);
                        selectedItem.set("renderedName", newName + " (" + selected.getServerCount() + ")");
                        store.update(selectedItem);
                    }

                    public void onCallFailure(Throwable caught) {
                        selected.setName(oldName);
                        // Restores the name, then leaves the rest of the failure handling to
                        // AbstractCallback.
                        super.onCallFailure(caught);
                    }
                });
    }

    /**
     * Saves a group, then stores the returned id on it, adds its node at the top level and shares
     * the group list again.
     */
    private void saveServerGroup(final ServerGroup group) {
        tcatService.saveServerGroup(group,
                new AbstractCallback<String>(this) {
                    public void onCallSuccess(String groupId) {
                        group.setId(groupId);
                        store.add(toModel(group), false);
                        // The contains check, as ServerGroup.equals decides it, keeps the list
                        // from holding the group twice.
                        if (!serverGroups.contains(group)) {
                            serverGroups.add(group);
                        }
                        serverListPanel.setServerGroups(serverGroups);
                    }
                });
    }

    private void deleteGroup(final String groupId) {
        tcatService.deleteServerGroup(groupId,
                new AbstractCallback<Boolean>(this) {
                    public void onCallSuccess(Boolean result) {
                        // Removes the node of the group that was deleted, whatever is selected when
                        // the reply arrives. Then returns to the plain servers page.
                        List<ModelData> deleted = Arrays.asList(groupIdToModel.get(groupId));
                        for (ModelData groupModel : deleted) {
                            store.remove(groupModel);
                            tree.setExpanded(groupModel, true);
                            // Removal goes through the iterator, because removing inside a
                            // for-each over the list would throw ConcurrentModificationException.
                            Iterator<ServerGroup> itr = serverGroups.iterator();
                            while (itr.hasNext()) {
                                ServerGroup sg = itr.next();
                                if (groupId.equals(sg.getId())) {
                                    itr.remove();
                                }
                            }
                            serverListPanel.setServerGroups(serverGroups);
                            // "servers" shows the plain list page registered in init.
                            History.newItem("servers");
                        }
                    }
                });
    }

    /**
     * Tokens map as follows: "servers/7" selects group 7, and "server/5/info" selects server 5.
     * "servers" alone matches neither prefix, and "servers/new" finds no group node, so neither
     * changes the tree.
     */
    public void onValueChange(ValueChangeEvent<String> event) {
        if (!isFirstShow()) {
            String token = event.getValue();

            if (token.startsWith("servers/")) {
                selectServerGroup(token.substring("servers/".length()));
            } else if (token.startsWith("server/")) {
                String[] split = token.split("/");
                selectServer(split[1]);
            }
        }
    }

    /**
     * An unknown id leaves the selection unchanged.
     */
    public void selectServerGroup(String serverGroupId) {
        ModelData modelData;
        if ("all".equals(serverGroupId)) {
            modelData = all;
        } else {
            modelData = groupIdToModel.get(serverGroupId);
        }

        if (modelData != null) {
            tree.getSelectionModel().select(modelData, false);
        }
    }

    /**
     * Uses the selected group (or a selected server's group) as context: a cached list is shown at
     * once, otherwise the servers are fetched. With nothing selected, "All" is used and the cache
     * is skipped.
     */
    public void selectServer(String serverId) {
        TreeModel groupData = (TreeModel) tree.getSelectionModel()
                .getSelectedItem();
        List<BeanModel> servers = null;
        if (groupData != null) {
            if (SERVER_MODEL_TYPE.equals(groupData.get("type"))) {
                // A server node's parent is the group that displayServers added it to.
                groupData = groupData.getParent();
            }
            String groupId = groupData.get("id");
            servers = groupIdToServersCache.get(groupId);
        } else {
            groupData = all;
        }

        if (servers == null) {
            loadServersForGroup(groupData, serverId);
        } else {
            displayServers(serverId, groupData, servers);
        }
    }

    /**
     * Each call sends a new request and overwrites the cache entry for the group with the reply.
     */
    private void loadServersForGroup(final TreeModel groupData,
                                     final String selectedServerId) {
        final String groupId = groupData.get("id");
        // Page start 0 with size -1 requests the whole list in one page.
        tcatService.getServers(groupId, 0, -1, // we do a preemptive load on a
                // single page
                new AbstractCallback<PagingLoadResult<Server>>(this) {

                    @Override
                    public void onCallSuccess(PagingLoadResult<Server> result) {
                        BeanModelFactory factory = BeanModelLookup.get().getFactory(Server.class);

                        List<BeanModel> models = factory.createModel(result.getData());

                        groupIdToServersCache.put(groupId, models);
                        displayServers(selectedServerId, groupData, models);
                    }
                });
    }

    /**
     * Selects the server whose id equals serverId; a null serverId selects nothing.
     */
    private void displayServers(String serverId, TreeModel groupData,
                                List<BeanModel> servers) {
        // Rebuilds the group's children from the list. Server nodes come from serverIdToModel, so
        // the group's existing node of a server is reused.
        groupData.removeAll();
        for (BeanModel child : servers) {
            TreeModel model = toServerModel((String) groupData.get("id"), child);
            groupData.add(model);
            if (child.get("id").equals(serverId)) {
                tree.getSelectionModel().select(model, false);
            }
        }
    }

    /**
     * Group "g1" and server "5" give node id "g1/5", serverId "5" and token "server/5". A reused
     * node keeps its old name unless updateServer has renamed it.
     */
    private TreeModel toServerModel(String groupId, BeanModel child) {
        TreeModel model = serverIdToModel.get(groupId + "/" + child.get("id"));
        if (model == null) {
            model = new BaseTreeModel();
            model.set("name", child.get("name"));
            model.set("renderedName", child.get("name"));
            model.set("id", groupId + "/" + child.get("id"));
            model.set("serverId", child.get("id"));
            model.set("type", SERVER_MODEL_TYPE);
            model.set("token", "server/" + child.get("id"));
            serverIdToModel.put(groupId + "/" + child.get("id"), model);
        }
        return model;
    }

    /**
     * Registers a page for the servers tab whose getInstance puts composite in the main area and
     * returns this menu panel, so every token shares the same tree.
     */
    public void createPageInfo(String token, final Widget composite) {
        PageInfo page = new PageInfo(token, tcatModule.getServersTabIndex()) {
            public Widget createInstance() {
                return null;
            }

            public Widget getInstance() {
                ServerMenuPanel.this.setMain(composite);
                return ServerMenuPanel.this;
            }
        };

        getGalaxy().getPageManager().addPage(page);
    }

    public Galaxy getGalaxy() {
        return galaxy;
    }

    public ContentPanel getServerPanel() {
        return panel;
    }

    /**
     * Lets other panels prime the cache, so a later selectServer for this group skips the fetch.
     */
    public void setServers(String groupId, List<BeanModel> data) {
        groupIdToServersCache.put(groupId, data);
    }

    /**
     * Drops the cached list and empties the group's node; an expanded node fetches again at once,
     * while a collapsed one fetches on its next expand.
     */
    public void clearServers(String groupId) {
        groupIdToServersCache.remove(groupId);
        ModelData data = groupIdToModel.get(groupId);
        if (data != null) {
            ((TreeModel) data).removeAll();
            if (tree.isExpanded(data)) {
                loadServersForGroup((TreeModel) data, null);
            }
        }
    }

    /**
     * Renames every node of this server across all groups, then sorts the store again after each
     * update.
     */
    public void updateServer(Server server) {
        for (ModelData serverModel : serverIdToModel.values()) {
            if (!server.getId().equals(serverModel.get("serverId"))) continue;
            serverModel.set("name", server.getName());
            serverModel.set("renderedName", server.getName());
            store.update(serverModel);
            store.sort("name", Style.SortDir.ASC);
        }
    }

    /**
     * Empties only the cache; tree nodes keep their loaded children.
     */
    public void clearServers() {
        groupIdToServersCache.clear();
    }

    /**
     * Reads the server's "groups" list, removes the server's node from each group and clears that
     * group, does the same for "All", then reloads groups so the counts refresh.
     */
    public void unregisterServer(BeanModel s) {
        // cleanup groups
        for (BeanModel group : s.<List<BeanModel>> get("groups")) {
            TreeModel groupData = (TreeModel) groupIdToModel.get(group
                    .get("id"));
            removeServerFromGroup(s, groupData);
            clearServers((String) group.get("id"));
        }

        // need to clear both all servers and group
        clearServers("all");
        removeServerFromGroup(s, (TreeModel) groupIdToModel.get("all"));

        refreshGroups();
    }

    /**
     * Matches children by "serverId" and removes them from the store; a null group is ignored.
     */
    private void removeServerFromGroup(BeanModel server, TreeModel groupData) {
        if (groupData != null) {
            for (ModelData serverData : groupData.getChildren()) {
                if (server.get("id").equals(serverData.get("serverId"))) {
                    store.remove(serverData);
                }
            }
        }
    }

    public TcatModule getTcatModule() {
        return tcatModule;
    }
}
