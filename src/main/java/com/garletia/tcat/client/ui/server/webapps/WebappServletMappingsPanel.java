/*
 * Shows the servlet mappings of one web application context in a read-only grid with row numbers,
 * URL, servlet name, servlet class and availability. doShowPage clears the panel and builds a
 * loader whose proxy calls listServletMappings with the serverId and context inherited from
 * AbstractWebappPanel. It then binds a store to that loader and places the grid inside a padded
 * content panel. refresh does nothing, so the data is fetched again only when doShowPage runs
 * again.
 */
package com.garletia.tcat.client.ui.server.webapps;

import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ListLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.dto.ServletMapping;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.rpc.DefaultLoadListener;

public class WebappServletMappingsPanel extends AbstractWebappPanel {

  /**
   * Both fields are replaced on every doShowPage call.
   */
  private BasicGrid<BeanModel> grid;

  private ExtendedListStore<BeanModel> store;

  public WebappServletMappingsPanel(WebappContainerPanel container,
                                    ServerMenuPanel menuPanel,
                                    String serverId,
                                    String context) {
    super(container, menuPanel, serverId, context);
  }

  @Override
  public String getName() {
    return "Servlet Mappings";
  }

  @SuppressWarnings({"unchecked", "synthetic-access"})
  @Override
  public void doShowPage() {
    // Clearing first keeps repeated calls from stacking another grid under the previous one.
    removeAll();
    final TcatServiceAsync svc = tcatModule.getTcatService();

    RpcProxy<List<ServletMapping>> proxy = new RpcProxy<List<ServletMapping>>() {

      @Override
      protected void load(Object loadConfig, AsyncCallback<List<ServletMapping>> callback) {
        svc.listServletMappings(serverId, context, callback);
      }

    };

    BeanModelReader reader = new BeanModelReader();
    ListLoader<ListLoadResult<BeanModel>> loader = new BaseListLoader<ListLoadResult<BeanModel>>(
        proxy, reader);
    loader.setRemoteSort(false);
    loader.addLoadListener(new DefaultLoadListener(menuPanel));
    // The RPC answers asynchronously, so the store created next attaches to the loader before the
    // result arrives.
    loader.load();

    store = new ExtendedListStore<BeanModel>(loader);
    store.setMonitorChanges(true);

    ContentPanel contentPanel = new PaddedContentPanel();

    List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
    // The numberer is both the first column and, once added as a plugin below, the component that
    // fills that column with row numbers.
    RowNumberer r = new RowNumberer();
    columns.add(r);

    ColumnConfig url = new ColumnConfig("url", "URL", 150);
    columns.add(url);

    ColumnConfig servletName = new ColumnConfig("servletName", "Servlet Name", 150);
    columns.add(servletName);
    
    ColumnConfig servletClass = new ColumnConfig("servletClass", "Servlet Class", 300);
    columns.add(servletClass);

    // "avail" serves only as the column id. The renderer ignores its property argument, reads the
    // bean's "available" flag and turns it into display text with CommonUIUtil.booleanToCasual.
    ColumnConfig avail = new ColumnConfig("avail", "Available", 65);
    avail.setRenderer(new GridCellRenderer<BeanModel>() {
      @Override
      public Object render(BeanModel model,
                           String property,
                           ColumnData config,
                           int rowIndex,
                           int colIndex,
                           ListStore<BeanModel> store,
                           Grid<BeanModel> grid) {

        Boolean available = (Boolean) model.get("available");
        return CommonUIUtil.booleanToCasual(available);
      }
    });
    columns.add(avail);

    ColumnModel columnModel = new ColumnModel(columns);

    grid = new BasicGrid<BeanModel>(store, columnModel);
    grid.enableQuickTip();
    grid.addPlugin(r);
    // The URL column takes up the remaining grid width.
    grid.setAutoExpandColumn("url");

    contentPanel.add(grid);

    add(contentPanel);
  }

  /**
   * Empty, so the grid keeps the data from the last doShowPage.
   */
  @Override
  public void refresh() {
  }

}
