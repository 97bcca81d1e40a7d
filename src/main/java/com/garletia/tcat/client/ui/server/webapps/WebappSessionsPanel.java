/*
 * Lists the HTTP sessions of one web application on one server in a checkbox-selection grid with a
 * text filter. doShowPage wires an RPC proxy, loader, store, filter field and grid. setPageButtons
 * adds "Expire" and "Estimate Size" buttons to the container's button panel. Selection changes in
 * the grid enable or disable both buttons together through toggleToolbarButtons, which reads the
 * button fields that setPageButtons assigns.
 */
package com.garletia.tcat.client.ui.server.webapps;

import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ListLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.dto.WebApplicationSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mule.galaxy.ee.common.util.WidgetUtil;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.field.SearchStoreFilterField;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.rpc.DefaultLoadListener;

public class WebappSessionsPanel extends AbstractWebappPanel {

    /**
     * Assigned in setPageButtons and switched on or off together by toggleToolbarButtons.
     */
    private ToolbarButton expireBtn;
    private ToolbarButton estimateBtn;

    public WebappSessionsPanel(WebappContainerPanel container,
                               ServerMenuPanel menuPanel,
                               String serverId,
                               String context) {
        super(container, menuPanel, serverId, context);
    }

    @Override
    public void doShowPage() {
        final TcatServiceAsync svc = tcatModule.getTcatService();
        RpcProxy<List<WebApplicationSession>> proxy = new RpcProxy<List<WebApplicationSession>>() {

            @Override
            protected void load(Object loadConfig,
                                AsyncCallback<List<WebApplicationSession>> callback) {
                // Each loader load fetches the session list for this server and context.
                svc.listWebAppSessions(serverId, context, false, callback);
            }
        };

        final BeanModelReader reader = new BeanModelReader();
        ListLoader<ListLoadResult<BeanModel>> loader = new BaseListLoader<ListLoadResult<BeanModel>>(proxy, reader);
        loader.setRemoteSort(false);

        loader.addLoadListener(new DefaultLoadListener(menuPanel));
        
        // The load is asynchronous, so the store created just below is bound to the loader before
        // the result can arrive.
        loader.load();

        final ExtendedListStore<BeanModel> store 
            = new ExtendedListStore<BeanModel>(loader);
        store.setMonitorChanges(true);

        final CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
        // Binding ties the selection to this store's rows.
        selectionModel.bind(store);
        selectionModel.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {

            public void selectionChanged(SelectionChangedEvent<BeanModel> se) {
                List<BeanModel> sel = se.getSelection();
                // Both buttons are enabled while at least one row is checked, and disabled when
                // the selection becomes empty.
                toggleToolbarButtons(sel.size() > 0);
            }
        });
        
        ToolbarButtonBar toolbar = new ToolbarButtonBar();
        SearchStoreFilterField<BeanModel> filter = new SearchStoreFilterField<BeanModel>() {

            @Override
            protected boolean doSelect(Store<BeanModel> store, BeanModel parent, BeanModel record, String property, String filter) {
                String name = record.get("name");
                name = name.toLowerCase();
                String id = record.get("id");
                id = id.toLowerCase();
                return name.indexOf(filter.toLowerCase()) != -1
                    || id.indexOf(filter.toLowerCase()) != -1;
            }
            
        };
        // Binding makes typing in the field filter the store's rows in place.
        filter.bind(store);
        toolbar.add(filter);
        
        toolbar.add(new FillToolItem());
        
        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();        
        // The checkbox column comes first, so column index 0 is the checkbox and index 1 is the
        // session id.
        columns.add(selectionModel.getColumn());
        
        ColumnConfig idConfig = new ColumnConfig("id", "Session Id", 120);
        idConfig.setRenderer(new FauxLinkRenderer());
        columns.add(idConfig);
        
        ColumnConfig lastIpConfig = new ColumnConfig("lastIp", "Last IP", 120);
        lastIpConfig.setRenderer(new FauxLinkRenderer());
        columns.add(lastIpConfig);
        
        ColumnConfig idleTimeConfig = new ColumnConfig("idleTime", "Idle Time", 150);
        columns.add(idleTimeConfig);
        
        ColumnConfig ageConfig = new ColumnConfig("age", "Age", 100);        
        columns.add(ageConfig);
        
        ColumnConfig expiryTimeConfig = new ColumnConfig("expiryTime", "Expiry Time", 100);
        columns.add(expiryTimeConfig);
        
        ColumnModel cm = new ColumnModel(columns);

        BasicGrid<BeanModel> grid = new BasicGrid<BeanModel>(store, cm);

        // The checkbox model is registered both as a plugin, for its checkbox column, and as the
        // grid's selection model, for row selection.
        grid.addPlugin(selectionModel);
        grid.setSelectionModel(selectionModel);
        // The session id column takes whatever width the fixed columns leave.
        grid.setAutoExpandColumn("id");
        grid.enableQuickTip();
        
        grid.addListener(Events.CellClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                @SuppressWarnings("unchecked")
                GridEvent<BeanModel> ge = (GridEvent<BeanModel>) be;
                // Index 1 is the "Session Id" column, given the column order built above.
                if (ge.getColIndex() == 1) {
                }
            };
        });
    
        add(toolbar);
        add(grid);
    }

    @Override
    public void refresh() {
    }
    
    @Override
    public void setPageButtons() {
        // The base class sets its page buttons first, and this panel's two buttons are then
        // appended to the same container panel.
        super.setPageButtons();
        
        expireBtn = new ToolbarButton("Expire");
        // The left and right styles make the two buttons appear as a pair.
        expireBtn.setStyleName("toolbar-btn_left");
        expireBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>(){

            public void componentSelected(ToolbarButtonEvent ce) {
            }
        });
        
        container.getPageButtonPanel().add(expireBtn);
        
        estimateBtn = new ToolbarButton("Estimate Size");
        estimateBtn.setStyleName("toolbar-btn_right");
        estimateBtn.addSelectionListener(new SelectionListener<ToolbarButtonEvent>(){

            public void componentSelected(ToolbarButtonEvent ce) {
            }
        });
        container.getPageButtonPanel().add(estimateBtn);
                
        // Forces the button panel to lay out again so the buttons added here are displayed.
        container.getPageButtonPanel().layout(true);
    }
    

    @Override
    public String getName() {
        return "Sessions";
    }
    
    private void toggleToolbarButtons(boolean state) {
        // Both buttons always receive the same enabled state.
        WidgetUtil.setComponentState(Arrays.asList(new ToolbarButton[]{expireBtn,estimateBtn}), state);
    }
}
