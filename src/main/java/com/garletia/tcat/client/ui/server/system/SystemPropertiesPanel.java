/*
 * Shows one server's system properties as a searchable grid of names and values. Each call to
 * doShowPage clears the panel and builds an RPC loader that fetches the properties for the
 * inherited serverId. The rows are wrapped as BeanModels in one store, and both the text filter
 * and the grid are bound to that store, so filtering and sorting work on the fetched list in the
 * browser. The constructor only passes its arguments to the superclass, so nothing is fetched
 * until the page is shown.
 */
package com.garletia.tcat.client.ui.server.system;

import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ListLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.client.ui.server.AbstractServerSubPanel;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.web.client.ui.BasePropertyMap;
import org.mule.galaxy.web.client.ui.field.SearchStoreFilterField;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.rpc.DefaultLoadListener;

public class SystemPropertiesPanel extends AbstractServerSubPanel {
	

	public SystemPropertiesPanel(SystemContainerPanel container, ServerMenuPanel menuPanel, String serverId) {
        super(container, menuPanel, serverId);

    }

    public String getName() {
        return "System Properties";    
    }

	@Override
	public void doShowPage() {
        // Removes the widgets from any earlier show, so showing the page again replaces the
        // toolbar and grid instead of adding a second copy below them.
        removeAll();
        final TcatServiceAsync svc = tcatModule.getTcatService();

        // The proxy is the loader's only data source: every load calls listSystemProperties for
        // this panel's server and passes the reply to the reader, which turns each bean into a
        // BeanModel.
        RpcProxy<List<BasePropertyMap>> proxy = new RpcProxy<List<BasePropertyMap>>() {

            protected void load(Object loadConfig, AsyncCallback<List<BasePropertyMap>> callback) {
                svc.listSystemProperties(serverId, callback);
            }

        };
        

        BeanModelReader reader = new BeanModelReader();
        final ListLoader<ListLoadResult<BeanModel>> loader = new BaseListLoader<ListLoadResult<BeanModel>>(proxy, reader);
        // Sorting is done by the store on the rows already fetched, without another server call.
        loader.setRemoteSort(false);
        loader.addLoadListener(new DefaultLoadListener(menuPanel));
        // The load starts before the store exists; the store is tied to this loader and gets the
        // rows when the asynchronous reply arrives.
        loader.load();

        ExtendedListStore<BeanModel> store = new ExtendedListStore<BeanModel>(loader);
        store.setMonitorChanges(true);
        
        ToolBar toolbar = new ToolBar();

        SearchStoreFilterField<BeanModel> filter = new SearchStoreFilterField<BeanModel>() {

            @Override
            protected boolean doSelect(Store<BeanModel> store, BeanModel parent, BeanModel record, String property, String filter) {
                String name = record.get("name");
                name = name != null ? name.toLowerCase() : "";
                String value = record.get("value");
                value = value != null ? value.toLowerCase() : "";
               
                return name.indexOf(filter.toLowerCase()) != -1 || value.indexOf(filter.toLowerCase()) != -1;
            }

        };
        filter.bind(store);

        toolbar.add(filter);
        toolbar.add(new FillToolItem());

        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();

        // The numberer is added both as the first column and, below, as a grid plugin; it needs
        // both to draw the row numbers.
        RowNumberer r = new RowNumberer();
        columns.add(r);

        ColumnConfig nameConfig = new ColumnConfig("name", "Name", 200);
        
        
        columns.add(nameConfig);
        
        ColumnConfig valueConfig = new ColumnConfig("value", "Value", 500);
        columns.add(valueConfig);
        
        final ColumnModel cm = new ColumnModel(columns);

        BasicGrid<BeanModel> grid = new BasicGrid<BeanModel>(store, cm);
        grid.addPlugin(r);
        // The value column takes up whatever grid width is left beside the numberer and the fixed
        // 200-pixel name column.
        grid.setAutoExpandColumn("value");

        add(toolbar);
        add(grid);
	}
	

	public void refresh() {
		
	}

	public void setPageButtons() {
		super.setPageButtons();
	}


}
