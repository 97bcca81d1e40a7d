/*
 * Shows the filters a webapp declares in a read-only grid. doShowPage loads FilterDetails for this
 * server and context over RPC into a store. It builds a grid with a row numberer and name, class
 * and description columns inside a padded content panel. refresh is empty, so new data appears
 * only when doShowPage runs again.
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
import com.garletia.tcat.dto.FilterDetails;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.rpc.DefaultLoadListener;

public class WebappFiltersPanel extends AbstractWebappPanel {

    private ExtendedListStore<BeanModel> store;
    private BasicGrid<BeanModel> grid;

    public WebappFiltersPanel(WebappContainerPanel container, ServerMenuPanel menuPanel, String serverId, String context) {
        super(container, menuPanel, serverId, context);
    }

    @Override
    public String getName() {
        return "Filters";
    }

    @Override
    public void doShowPage() {
        // Drops widgets from a previous show, so a repeat call rebuilds the panel instead of
        // stacking a second grid.
        removeAll();
        final TcatServiceAsync svc = tcatModule.getTcatService();
        RpcProxy<List<FilterDetails>> proxy = new RpcProxy<List<FilterDetails>>() {
            @Override
            protected void load(Object loadConfig, AsyncCallback<List<FilterDetails>> callback) {
                svc.listFilterDetails(serverId, context, callback);
            }
        };
        // The column ids name, clazz and desc must match FilterDetails bean property names,
        // because the reader exposes each object's properties by name.
        BeanModelReader reader = new BeanModelReader();
        ListLoader<ListLoadResult<BeanModel>> loader = new BaseListLoader(proxy, reader);
        // Rows are sorted in the browser rather than by the server.
        loader.setRemoteSort(false);
        loader.addLoadListener(new DefaultLoadListener(menuPanel));
        loader.load();

        store = new ExtendedListStore<BeanModel>(loader);
        store.setMonitorChanges(true);

        ContentPanel contentPanel = new PaddedContentPanel();
        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();

        RowNumberer r = new RowNumberer();
        columns.add(r);

        ColumnConfig name = new ColumnConfig("name", "Name", 150);
        columns.add(name);

        ColumnConfig clazz = new ColumnConfig("clazz", "Class", 250);
        columns.add(clazz);

        ColumnConfig desc = new ColumnConfig("desc", "Description", 250);
        columns.add(desc);

        ColumnModel columnModel = new ColumnModel(columns);

        grid = new BasicGrid<BeanModel>(store, columnModel);
        grid.enableQuickTip();
        grid.addPlugin(r);
        // The class column stretches to fill the width the other columns leave.
        grid.setAutoExpandColumn("clazz");

        contentPanel.add(grid);
        add(contentPanel);

    }

    @Override
    public void refresh() {

    }

}
