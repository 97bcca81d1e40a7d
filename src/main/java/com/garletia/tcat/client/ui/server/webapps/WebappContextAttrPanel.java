/*
 * Lists a webapp's ServletContext attributes in a grid and lets the user remove one. doShowPage
 * wires an RPC proxy, a bean reader and a list loader to a store. It adds a text filter over name,
 * type and value, and builds a grid whose first data column holds a delete icon. Clicking the icon
 * asks for confirmation through warnDelete. A yes answer calls deleteSelectedAttribute, which asks
 * the server to remove the attribute and updates the grid.
 */
package com.garletia.tcat.client.ui.server.webapps;

import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ListLoader;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Image;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.client.util.TcatUIUtil;
import com.garletia.tcat.dto.WebApplicationAttribute;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.web.client.ui.field.SearchStoreFilterField;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.DefaultLoadListener;

/**
 * Show the Attributes for a ServletContext of the Webapp
 */
public class WebappContextAttrPanel extends AbstractWebappPanel {

    /**
     * Set by doShowPage; read later by the delete icon handler and the delete callback, both of
     * which act on its current selection.
     */
    private BasicGrid<BeanModel> grid;

    public WebappContextAttrPanel(WebappContainerPanel container, ServerMenuPanel menuPanel, String serverId, String context) {
        super(container, menuPanel, serverId, context);
    }

    @Override
    public String getName() {
        return "Context Attributes";
    }

    @Override
    public void doShowPage() {
        // Clears widgets from an earlier show so the toolbar and grid are not added twice.
        removeAll();
        final TcatServiceAsync svc = tcatModule.getTcatService();
        RpcProxy<List<WebApplicationAttribute>> proxy = new RpcProxy<List<WebApplicationAttribute>>() {
            @Override
            protected void load(Object loadConfig, AsyncCallback<List<WebApplicationAttribute>> callback) {
                // serverId and context come from the base panels; the loader calls this when
                // load() runs.
                svc.listWebAppContextAttributes(serverId, context, callback);
            }

        };
        // The reader turns each WebApplicationAttribute into a BeanModel whose properties, such as
        // name, type, value and id, the columns, filter and click handler read by name.
        BeanModelReader reader = new BeanModelReader();
        ListLoader<ListLoadResult<BeanModel>> loader = new BaseListLoader(proxy, reader);
        // Rows are sorted in the browser on the loaded data, not by the server.
        loader.setRemoteSort(false);
        loader.addLoadListener(new DefaultLoadListener(menuPanel));
        // The RPC reply is asynchronous, so it reaches the store created below only after this
        // method has returned.
        loader.load();

        final ExtendedListStore<BeanModel> store = new ExtendedListStore<BeanModel>(loader);
        store.setMonitorChanges(true);

        ToolBar toolbar = new ToolBar();
        SearchStoreFilterField<BeanModel> filter = new SearchStoreFilterField<BeanModel>() {
            @Override
            protected boolean doSelect(Store<BeanModel> store, BeanModel parent, BeanModel record,
                                       String property, String filter) {
                // Case-insensitive substring match on any of the three fields; for example, the
                // filter "Str" keeps a row whose type is "java.lang.String".
                String name = (String) record.get("name");
                name = name.toLowerCase();
                String type = (String) record.get("type");
                type = type.toLowerCase();
                String value = (String) record.get("value");
                value = value.toLowerCase();
                return name.indexOf(filter.toLowerCase()) != -1
                        || value.indexOf(filter.toLowerCase()) != -1
                        || type.indexOf(filter.toLowerCase()) != -1;
            }
        };
        filter.bind(store);
        toolbar.add(filter);
        toolbar.add(new FillToolItem());

        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();

        RowNumberer r = new RowNumberer();
        columns.add(r);

        final ClickHandler imageHandler = new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Reads the grid's current selection rather than the row the icon was drawn in;
                // with nothing selected the click does nothing.
                ModelData data = grid.getSelectionModel().getSelectedItem();
                if (data != null) {
                    // The numeric id is sent as a string, so 42 becomes "42".
                    Long attributeId = (Long) data.get("id");
                    String attrName = (String) data.get("name");

                    warnDelete(Long.toString(attributeId), attrName);
                }
            }
        };

        // This column has no data property and only renders the delete icon, fixed at 25 pixels
        // and not sortable.
        ColumnConfig removeAction = new ColumnConfig();
        removeAction.setSortable(false);
        removeAction.setWidth(25);
        removeAction.setRenderer(new GridCellRenderer<ModelData>() {
            public Object render(ModelData model,
                                 String property,
                                 ColumnData config,
                                 int rowIndex,
                                 int colIndex,
                                 ListStore<ModelData> store,
                                 Grid<ModelData> grid) {
                // A new image is made for each rendered row, and all of them share one click
                // handler.
                Image i = new Image("images/delete_config.gif");
                i.setStyleName("clickable");
                i.addClickHandler(imageHandler);

                return i;
            }
        });
        columns.add(removeAction);

        ColumnConfig nameConfig = new ColumnConfig("name", "Name", 250);
        columns.add(nameConfig);

        ColumnConfig typeConfig = new ColumnConfig("type", "Type", 250);
        columns.add(typeConfig);

        ColumnConfig valueConfig = new ColumnConfig("value", "Value", 250);
        columns.add(valueConfig);

        ColumnModel cm = new ColumnModel(columns);
        grid = new BasicGrid<BeanModel>(store, cm);
        grid.addPlugin(r);
        // The value column takes whatever width the other columns leave.
        grid.setAutoExpandColumn("value");
        grid.enableQuickTip();

        add(toolbar);
        add(grid);
    }

    @Override
    public void refresh() {
    }


    @Override
    public void setPageButtons() {

        super.setPageButtons();
    }

    private void warnDelete(final String attributeId, final String attrName)
    {
        Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent ce) {
                Button btn = ce.getButtonClicked();
                // Only the button whose item id is "yes" starts the delete; any other button does
                // nothing.
                if ("yes".equals(btn.getItemId())) {
                    deleteSelectedAttribute(attributeId, attrName);
                }
            }
        };

        MessageBox.confirm("Confirm", "Are you sure you want to remove the selected attribute?", l);
    }

    /**
     * Success takes the attribute out of the grid. On failure the server's message, or "Could not
     * remove attribute", is shown in the menu panel.
     */
    private void deleteSelectedAttribute(String attributeId, String attrName) {
        tcatModule.getTcatService().removeContextAttribute(serverId, context, attributeId, attrName,
            new AbstractCallback(menuPanel) {
                public void onCallSuccess(Object o) {
                    // Removes whichever row is selected when the reply arrives.
                    grid.getStore().remove(grid.getSelectionModel().getSelectedItem());
                }
                
                public void onCallFailure(Throwable caught) {
                    GWT.log("Attribute Delete Failure", null);
                    menuPanel.setMessage(TcatUIUtil.getExceptionMessage(caught, "", "Could not remove attribute"));
                }
            });
    }
}
