/*
 * Lists servers that were discovered but not registered, one page at a time, and lets the user
 * register the checked ones, optionally into one server group, or go to the new-server page.
 * doShowPage builds the grid and its toolbar afresh on each call and adds them to panel. register
 * clears panel and, on failure or partial errors, calls doShowPage again to rebuild it. The
 * check-box selection model is the shared state: its selection enables the two register buttons
 * and supplies the ids and names sent to the register service.
 */
package com.garletia.tcat.client.ui.server;

import com.extjs.gxt.ui.client.GXT;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.IconHelper;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.CellEditor;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.EditorGrid;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.garletia.tcat.Server;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.client.util.TcatUIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.web.client.ui.ProgressIndicatorPopup;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.renderer.IterableCellRenderer;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class DiscoveryPanel extends AbstractFlowComposite {

    private ServerMenuPanel serverMenuPanel;
    private CheckBoxSelectionModel<BeanModel> selectionModel;
    private ToolbarButton registerBtn;
    private ToolbarButton groupRegisterBtn;
    private final TcatModule tcatModule;

    public DiscoveryPanel(ServerMenuPanel serverMenuPanel, TcatModule tcatModule) {
        this.serverMenuPanel = serverMenuPanel;
        this.tcatModule = tcatModule;
    }

    @Override
    public void doShowPage() {
        super.doShowPage();
        // Final so the proxy below can capture it.
        final TcatServiceAsync svc = tcatModule.getTcatService();

        // data proxy
        RpcProxy<PagingLoadResult<Server>> proxy = new RpcProxy<PagingLoadResult<Server>>() {
            @Override
            protected void load(Object loadConfig,
                                AsyncCallback<PagingLoadResult<Server>> callback) {
                PagingLoadConfig config = (PagingLoadConfig) loadConfig;
                // Asks for one page of the pager: its offset and its page size.
                svc.getDiscoveredServers(config.getOffset(), config.getLimit(),
                        callback);
            }
        };
        BeanModelReader reader = new BeanModelReader();
        // BeanModelReader wraps each returned Server as a BeanModel for the store; with remote
        // sort off, sorting reorders only the rows already loaded.
        final PagingLoader loader = new BasePagingLoader(proxy, reader);
        loader.setRemoteSort(false);

        // The RPC is asynchronous, so its result arrives after the toolbar and store below are
        // bound to this loader.
        loader.load();
        // Page size of 50 rows; the refresh button reads it back through getPageSize.
        final PagingToolBar toolBar = new PagingToolBar(50);
        toolBar.bind(loader);
        toolBar.setShowToolTips(true);

        final ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
        store.setMonitorChanges(true);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        selectionModel = new CheckBoxSelectionModel<BeanModel>();
        selectionModel.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {
            @Override
            public void selectionChanged(SelectionChangedEvent<BeanModel> se) {
                List<BeanModel> sel = se.getSelection();
                // Both register buttons are enabled only while at least one row is checked.
                toggleToolbarButtons(sel.size() > 0);
            }
        });
        // MULTI lets several servers be registered in one request.
        selectionModel.setSelectionMode(Style.SelectionMode.MULTI);

        // The check-box column comes first, ahead of the name column.
        configs.add(selectionModel.getColumn());

        ColumnConfig column = new ColumnConfig();
        column.setId("name");
        column.setHeader("Server Name");
        column.setWidth(150);

        TextField<String> text = new TextField<String>();
        // Blank names fail validation in the name editor.
        text.setAllowBlank(false);
        text.setAutoValidate(true);
        column.setEditor(new CellEditor(text));
        configs.add(column);

        configs.add(new ColumnConfig("type", "Version", 150));
        ColumnConfig hostConfig = new ColumnConfig("hosts", "Hosts", 150);
        // Hosts holds a collection, so it is rendered through IterableCellRenderer.
        hostConfig.setRenderer(new IterableCellRenderer());
        configs.add(hostConfig);

        ColumnModel columnModel = new ColumnModel(configs);

        ContentPanel contentPanel = new FullContentPanel();
        contentPanel.setHeading("Unregistered Servers");
        ToolbarButtonBar buttonBar = new ToolbarButtonBar();
        contentPanel.add(buttonBar);
        contentPanel.setTopComponent(new InlineHelpPanel(tcatModule.getServerConstants().servers_UnregServersView_Tip(), 19));

        EditorGrid<BeanModel> grid = new EditorGrid<BeanModel>(store, columnModel);

        grid.setId("SERVER_UNREGISTERED_GRID_ID");
        // The name column takes whatever width the other columns leave.
        grid.setAutoExpandColumn("name");
        grid.setAutoWidth(true);
        grid.setAutoHeight(true);
        grid.setBorders(true);
        // Added as a plugin so its check-box column works, and set as the selection model so the
        // checks drive the grid's selection.
        grid.addPlugin(selectionModel);
        grid.setSelectionModel(selectionModel);

        contentPanel.add(grid);

        buttonBar.add(new FillToolItem());

        registerBtn = new ToolbarButton("Register", new SelectionListener<ToolbarButtonEvent>() {
            @Override
            public void componentSelected(ToolbarButtonEvent ce) {
                // Commits pending cell edits first, so a renamed server's new name is in the bean
                // that register reads.
                store.commitChanges();
                // A null group list registers the servers without adding them to any group.
                register(null);
            }
            
        });
        registerBtn.setId("SERVER_UNREGISTERED_BUTTON_REGISTER_ID");
        buttonBar.add(registerBtn);

        groupRegisterBtn = new ToolbarButton("Register & Add To Group");
        groupRegisterBtn.setId("SERVER_UNREGISTERED_BUTTON_REGISTER_AND_ADD_TO_GROUP_ID");
        groupRegisterBtn.setToolTip(tcatModule.getServerConstants().servers_RegisterAndAddToGroupBtn());
        // The menu is filled only when the group list arrives, so it can be empty if opened before
        // then.
        groupRegisterBtn.setMenu(createGroupMenu());
        buttonBar.add(groupRegisterBtn);

        ToolbarButton newBtn = new ToolbarButton("New Server");
        newBtn.setId("SERVER_UNREGISTERED_BUTTON_REGISTER_NEW_SERVER_ID");
        newBtn.setToolTip(tcatModule.getServerConstants().servers_NewServerBtn());
        newBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            @Override
            public void componentSelected(ToolbarButtonEvent ce) {
                // Navigates by history token; no registration happens here.
                History.newItem("servers/new");
            }
        });
        buttonBar.add(newBtn);

        Button refreshBtn = new Button();
        refreshBtn.setId("SERVER_UNREGISTERED_BUTTON_REFRESH_ID");
        refreshBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                // Refresh always restarts from the first row, with the pager's page size.
                loader.load(0, toolBar.getPageSize());
            }
        });
        refreshBtn.setIcon(GXT.IMAGES.paging_toolbar_refresh());
        refreshBtn.setStyleName("toolbar-btn");
        buttonBar.add(refreshBtn);

        // Starts both register buttons disabled because nothing is checked in a fresh grid; this
        // has to come after both buttons exist.
        toggleToolbarButtons(false);

        panel.add(contentPanel);
    }

    private Menu createGroupMenu() {
        final Menu menu = new Menu();
        // The menu is returned at once and filled in the callback; errors are reported through
        // serverMenuPanel.
        tcatModule.getTcatService().getServerGroups(false, new AbstractCallback<List<ServerGroup>>(serverMenuPanel) {
            public void onCallSuccess(List<ServerGroup> groups) {
                // Groups are listed in their natural sort order.
                Collections.sort(groups);
                for (final ServerGroup g : groups) {
                    MenuItem item = new MenuItem(g.getName());
                    item.setIcon(IconHelper.create("galaxy-plugins/images/tree/server-group.gif"));
                    item.setItemId(g.getId());
                    item.addSelectionListener(new SelectionListener<MenuEvent>() {
                        @Override
                        public void componentSelected(MenuEvent menuEvent) {
                            // Registers the checked servers and adds them to this one group only.
                            register(Arrays.asList(g.getId()));
                        }
                    });
                    menu.add(item);
                }
            }
        });
        return menu;
    }

    private void register(List<String> groupIds) {

        // The grid is removed while the request runs; each outcome handled below either rebuilds
        // it with doShowPage or navigates away.
        panel.clear();
        final ProgressIndicatorPopup registerProgress = new ProgressIndicatorPopup();
        registerProgress.show();

        // Maps server id to name for each checked row; the same map is passed to the error-message
        // builder below.
        final HashMap<String,String> idAndName = new HashMap<String, String>();
        for(BeanModel si : selectionModel.getSelectedItems()) {
            Server server = si.getBean();
            idAndName.put(server.getId(), server.getName());
        }

        // The reply maps servers to the exceptions raised while registering them; an empty map
        // means no errors.
        tcatModule.getTcatService().register(idAndName, groupIds, new AbstractCallback<Map<String, Exception>>(serverMenuPanel) {
            public void onCallFailure(Throwable caught) {
                registerProgress.hide();
                doShowPage();
                serverMenuPanel.setMessage("There were errors registering the servers.");
                super.onFailure(caught);
            }

            public void onCallSuccess(Map<String, Exception> m) {
                registerProgress.hide();
                // With any error the page is rebuilt and the message lists the failures. For
                // example, with 3 servers checked and 1 failing, m has one entry.
                if (m.size() > 0) {
                    doShowPage();
                    serverMenuPanel.setMessage(
                            new HTML(
                                    TcatUIUtil.getBulkItemExceptionMessage("registering", "While registering server {0}", idAndName, m)
                            ));
                } else {
                    // With no errors, the view moves to the list of all servers.
                    History.newItem("servers/all");
                }
                // Group lists and the all-servers total are refreshed after both successful
                // outcomes, since some servers may have been registered even when others failed.
                serverMenuPanel.refreshGroups();
                tcatModule.getTcatService().getTotalServerCount(new AsyncCallback<Long>() {
                    public void onFailure(Throwable caught) {
                        // A failed count lookup is only logged; the total shown is left as it was.
                        GWT.log("Could not get server count", caught);
                    }

                    public void onSuccess(Long result) {
                        serverMenuPanel.refreshAllGroup(result);
                    }
                });
            }
        });
    }

    private void toggleToolbarButtons(boolean state) {
        registerBtn.setEnabled(state);
        groupRegisterBtn.setEnabled(state);
    }

}
