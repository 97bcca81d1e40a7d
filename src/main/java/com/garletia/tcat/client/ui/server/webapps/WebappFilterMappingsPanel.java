/*
 * Shows a webapp's filter mappings in a read-only grid. doShowPage fetches the FilterMapping list
 * for this server and context over RPC and turns each item into a bean model. It binds them to a
 * store that feeds a grid with a row number column and five data columns inside a padded content
 * panel. refresh is empty, so the data is reloaded only when doShowPage runs again.
 */
package com.garletia.tcat.client.ui.server.webapps;

import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ListLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.dto.FilterMapping;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.rpc.DefaultLoadListener;

public class WebappFilterMappingsPanel extends AbstractWebappPanel {

    private BasicGrid<BeanModel> grid;
    private ExtendedListStore<BeanModel> store;

    public WebappFilterMappingsPanel(WebappContainerPanel container, ServerMenuPanel menuPanel, String serverId, String context) {
        super(container, menuPanel, serverId, context);
    }

    @Override
    public String getName() {
        return "Filter Mappings";
    }

    @Override
    public void doShowPage() {
        // Drops widgets from a previous show, so a repeat call rebuilds the panel instead of
        // stacking a second grid.
        removeAll();
        final TcatServiceAsync svc = tcatModule.getTcatService();
        RpcProxy<List<FilterMapping>> proxy = new RpcProxy<List<FilterMapping>>() {
            @Override
            protected void load(Object loadConfig, AsyncCallback<List<FilterMapping>> callback) {
                svc.listFilterMappings(serverId, context, callback);
            }
        };
        // The column ids below must match FilterMapping bean property names, because the reader
        // exposes each object's properties by name.
        BeanModelReader reader = new BeanModelReader();
        ListLoader<ListLoadResult<BeanModel>> loader = new BaseListLoader(proxy, reader);
        // Rows are sorted in the browser rather than by the server.
        loader.setRemoteSort(false);
        loader.addLoadListener(new DefaultLoadListener(menuPanel));
        // The reply is asynchronous and fills the store built next once it arrives.
        loader.load();

        store = new ExtendedListStore<BeanModel>(loader);
        store.setMonitorChanges(true);

        ContentPanel contentPanel = new PaddedContentPanel();
        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();

        RowNumberer r = new RowNumberer();
        columns.add(r);

        ColumnConfig url = new ColumnConfig("url", "URL", 150);
        columns.add(url);

        ColumnConfig servletName = new ColumnConfig("servletName", "Servlet Name", 150);
        columns.add(servletName);

        ColumnConfig filterName = new ColumnConfig("filterName", "Filter Name", 150);
        columns.add(filterName);

        ColumnConfig dispatcher = new ColumnConfig("dispatcher", "Dispatcher", 150);
        columns.add(dispatcher);

        ColumnConfig filterClass = new ColumnConfig("filterClass", "Filter Class", 150);
        columns.add(filterClass);

        ColumnModel columnModel = new ColumnModel(columns);

        grid = new BasicGrid<BeanModel>(store, columnModel);
        grid.enableQuickTip();
        grid.addPlugin(r);
        // filterClass stretches to fill the width left after the four fixed 150-pixel columns.
        grid.setAutoExpandColumn("filterClass");

        contentPanel.add(grid);
        add(contentPanel);

    }

    @Override
    public void refresh() {

    }
}
