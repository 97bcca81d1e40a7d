/*
 * Lists the log files of one server in a sortable grid and opens a chosen file in a
 * LogDetailPanel. Each doShowPage first stops any open log's timer, then builds a fresh store: an
 * RpcProxy calls getLogDestinations, a BeanModelReader wraps each LogDestination, and the loader
 * sorts the rows by long file name on the client. The grid shows class, name, a download icon,
 * size, last-modified time and type. A click in the name column replaces the grid in the page
 * panel with a new LogDetailPanel, kept in detailPanel so hidePage can cancel its polling.
 */
package com.garletia.tcat.client.ui.server.log;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ListLoader;
import com.extjs.gxt.ui.client.data.LoadEvent;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Image;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.dto.LogDestination;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.rpc.DefaultLoadListener;

public class LogListPanel extends AbstractFlowComposite {
    private final TcatModule tcatModule;
    private String serverId;
    private ServerMenuPanel menuPanel;
    private ExtendedListStore<BeanModel> store;
    private BasicGrid<BeanModel> grid;
    /**
     * Null until a file is first opened; later the most recently opened log, whose timer hidePage
     * cancels.
     */
    private LogDetailPanel detailPanel;

    public LogListPanel(final ServerMenuPanel menuPanel, String serverId) {
        this.tcatModule = menuPanel.getTcatModule();
        this.serverId = serverId;
        this.menuPanel = menuPanel;
    }

    @Override
    public void doShowPage() {
        // Showing the list again (e.g. the Logs tab clicked while a log is open) drops the log.
        hidePage();
        super.doShowPage();
        final TcatServiceAsync svc = tcatModule.getTcatService();

        RpcProxy<List<LogDestination>> proxy = new RpcProxy<List<LogDestination>>() {
            protected void load(Object loadConfig,
                    AsyncCallback<List<LogDestination>> callback) {
                // The load config is ignored; every load fetches all log files for serverId.
                svc.getLogDestinations(serverId, callback);
            }
        };

        BeanModelReader reader = new BeanModelReader();
        // The reader wraps each LogDestination in a BeanModel so columns read bean properties by
        // name, such as "longFileName".
        ListLoader<ListLoadResult<BeanModel>> loader = new BaseListLoader(
                proxy, reader);
        store = new ExtendedListStore<BeanModel>(loader);
        // Sorting is done in the store, not by the server.
        loader.setRemoteSort(false);

        loader.addLoadListener(new DefaultLoadListener(menuPanel) {
            @Override
            public void loaderLoad(LoadEvent le) {
                // Sorts before the default listener runs, so the rows are in ascending name order
                // when it handles the load.
                store.sort("longFileName", Style.SortDir.ASC);
                super.loaderLoad(le);
            }
        });
        loader.setSortField("longFileName");
        loader.load();

        store.setMonitorChanges(true);
        store.setSortField("longFileName");

        ContentPanel contentPanel = new PaddedContentPanel();

        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();

        ColumnConfig classCol = new ColumnConfig("logClass", "Class", 50);
        columns.add(classCol);

        ColumnConfig name = new ColumnConfig("longFileName", "File Name", 300);
        name.setRenderer(new FauxLinkRenderer());
        columns.add(name);

        // Icon-only column with a blank header and a width of 24.
        ColumnConfig download = new ColumnConfig("download", " ", 24);
        final ClickHandler downloadHandler = new ClickHandler() {
            public void onClick(ClickEvent event) {
                // The file comes from the grid's current selection, not from the row the icon sits
                // in.
                LogDestination logDestination = (LogDestination) grid.getSelectionModel().getSelectedItem().getBean();
                Window.Location.assign(GWT.getModuleBaseURL()
                        + "../monitor/logs/download/getfile.htm?name="
                        + URL.encodeQueryString(logDestination.getShortFileName())
                        + "&serverId="
                        + serverId);
            }
        };
        // Each row gets its own Image, and all of them share one click handler.
        download.setRenderer(new GridCellRenderer() {

            public Object render(ModelData model, String property,
                                 ColumnData config, int rowIndex, int colIndex,
                                 ListStore store, Grid grid) {
                Image img = new Image("css/classic/gifs/page_white_put.gif");
                img.addClickHandler(downloadHandler);
                return img;
            }
        });
        columns.add(download);

        ColumnConfig size = new ColumnConfig("size", "Size", 65);
        size.setRenderer(new GridCellRenderer<ModelData>() {
            public Object render(ModelData model, String property,
                    ColumnData config, int rowIndex, int colIndex,
                    ListStore<ModelData> store, Grid<ModelData> grid) {
                // The size property is a byte count cast to Long and formatted for display.
                return CommonUIUtil
                        .byteCountToDisplaySize((Long) model.get(property));
            }
        });
        columns.add(size);
        ColumnConfig lastModified = new ColumnConfig("lastModified",
                "Last Modified", 125);
        lastModified.setRenderer(new GridCellRenderer<ModelData>() {
            public Object render(ModelData model, String property,
                                 ColumnData config, int rowIndex, int colIndex,
                                 ListStore<ModelData> store, Grid<ModelData> grid) {
                // The value is milliseconds since the epoch, shown with Date.toString.
                return new Date((Long) model.get(property)).toString();
            }
        });
        columns.add(lastModified);
        ColumnConfig type = new ColumnConfig("type", "Type", 230);
        columns.add(type);

        ColumnModel columnModel = new ColumnModel(columns);
        grid = new BasicGrid(store, columnModel);

        // The name column widens to use the grid width the other columns leave free.
        grid.setAutoExpandColumn("longFileName");
        grid.enableQuickTip();

        // Clicking the file name column opens the log in a detail panel.
        grid.addListener(Events.CellClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                GridEvent<?> ge = (GridEvent<?>) be;

                // Index 1 is the File Name column (Class is 0), so clicks in other columns do
                // nothing here.
                if (ge.getColIndex() == 1) {
                    // The grid's content panel sits in the same panel, so clearing it before
                    // adding the log replaces the list with the log view.
                    panel.clear();

                    detailPanel = new LogDetailPanel(menuPanel, serverId,
                            (LogDestination) ((BeanModel) ge.getModel()).getBean());
                    panel.add(detailPanel);
                }
            }
        });
        contentPanel.add(grid);
        panel.add(contentPanel);
    }

    @Override
    public void hidePage() {
        // No log has been opened yet when this is null.
        if (detailPanel != null)
            detailPanel.cancelTimer();
        super.hidePage();
    }
}
