/*
 * Shows a grid of per-servlet details for one web application on one server and keeps it current
 * by polling. doShowPage builds an RPC proxy, loader, store, column renderers and grid, then
 * starts a repeating timer. Each tick calls refreshAndMerge, which fetches the list again and
 * merges it into the existing store by servlet name, so rows are updated in place instead of the
 * store being cleared. The store field is shared by the grid and the merge, and the timer is only
 * scheduled after doShowPage has assigned it. hidePage stops the polling.
 */
package com.garletia.tcat.client.ui.server.webapps;

import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ListLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.dto.ServletDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.DefaultLoadListener;

public class WebappServletsPanel extends AbstractWebappPanel {

    /**
     * Shared by the grid and by mergeServletDetails; it is reassigned each time doShowPage runs.
     */
    private ExtendedListStore<BeanModel> store;
    private BasicGrid<BeanModel> grid;

    /**
     * Used only by mergeServletDetails to wrap servlets that appear in a later poll as new rows.
     */
    private static BeanModelFactory servletDetailsFactory = BeanModelLookup.get().getFactory(ServletDetails.class);

    /**
     * Timer periods are in milliseconds, so this is multiplied by 1000 when scheduling: 5 * 1000 =
     * 5000 ms between polls.
     */
    private static final int REFRESH_IN_SECONDS = 5;

    public WebappServletsPanel(WebappContainerPanel container,
                               ServerMenuPanel menuPanel,
                               String serverId,
                               String context) {
        super(container, menuPanel, serverId, context);
    }

    @Override
    public String getName() {
        return "Servlets";
    }

    @Override
    public void doShowPage() {
        // Clears widgets from an earlier showing so a repeated call does not stack a second grid
        // under the first.
        removeAll();
        final TcatServiceAsync svc = tcatModule.getTcatService();
        // Each loader load asks the service for the servlets of this server and context.
        RpcProxy<List<ServletDetails>> proxy = new RpcProxy<List<ServletDetails>>() {

            @Override
            protected void load(Object loadConfig,
                                AsyncCallback<List<ServletDetails>> callback) {
                svc.listServletDetails(serverId, context, callback);
            }
        };

        final BeanModelReader reader = new BeanModelReader();
        ListLoader<ListLoadResult<BeanModel>> loader = new BaseListLoader<ListLoadResult<BeanModel>>(proxy, reader);
        // Sorting is done in the browser on the rows already loaded.
        loader.setRemoteSort(false);

        loader.addLoadListener(new DefaultLoadListener(menuPanel));
        
        // The load is asynchronous, and GWT runs the callback only after this method returns, so
        // the store created below is bound to the loader in time to receive the result.
        loader.load();

        store = new ExtendedListStore<BeanModel>(loader);
        store.setMonitorChanges(true);

        ContentPanel contentPanel = new PaddedContentPanel();
        
        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();        
        
        // The numberer is both the first column and a grid plugin, which is added further down.
        RowNumberer r = new RowNumberer();
        columns.add(r);
        
        ColumnConfig name = new ColumnConfig("name", "Name", 250);
        // The cell stacks three parts: the servlet name, its URL mappings in parentheses, and the
        // servlet class. For name "default" with mappings ["/"], the middle part becomes " (/  )".
        name.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String property,
                    ColumnData config, int rowIndex, int colIndex,
                    ListStore<BeanModel> store,
                    Grid<BeanModel> grid) {
                StringBuffer sb = new StringBuffer();
                String servletName = (String) model.get("servletName");
                String servletClass = (String) model.get("servletClass");
                // Each value is HTML-encoded because the text is placed as raw markup inside an
                // Html widget.
                sb.append("<div class=\"servletName\">" + Format.htmlEncode(servletName) + "</div>");

                List<String> mappings = (List)model.get("mappings");

                // The parentheses are written only when there is at least one mapping, so a
                // servlet with no mappings shows just its name and class.
                if(!mappings.isEmpty()) sb.append("<span> (");

                for(String mapping : mappings){
                    sb.append(Format.htmlEncode(mapping)).append(" ");
                }

                if(!mappings.isEmpty()) sb.append(" )</span>");                

                sb.append("<div class=\"servletClass\">" + Format.htmlEncode(servletClass) + "</div>");

                Html html = new Html(sb.toString());
            
                // The tooltip repeats the full cell markup, so the whole text can be read when the
                // 250-pixel column cuts it off.
                html.setToolTip(sb.toString());
                return html;
            }
        });

        columns.add(name);
        
        ColumnConfig avail = new ColumnConfig("available", "Available", 75);
        avail.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String property,
                    ColumnData config, int rowIndex, int colIndex,
                    ListStore<BeanModel> store,
                    Grid<BeanModel> grid) {
                return CommonUIUtil.booleanToCasual((Boolean)model.get("available"));
            }
        });
        columns.add(avail);
        ColumnConfig startup = new ColumnConfig("loadOnStartup", "Startup", 75);
        startup.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String property,
                    ColumnData config, int rowIndex, int colIndex,
                    ListStore<BeanModel> store,
                    Grid<BeanModel> grid) {
                Integer startup = (Integer)model.get("loadOnStartup");
                // The value -1 is shown as "No". Any other value is printed as a number, e.g. 1
                // shows "1".
                if(startup == -1){
                    return "No";
                }
                return String.valueOf(startup);
            }
        });
        columns.add(startup);
        
        ColumnConfig loadtime = new ColumnConfig("loadTime", "Load Time", 75);
        columns.add(loadtime);

        ColumnConfig req = new ColumnConfig("requestCount", "Req. Count", 75);        
        columns.add(req);

        ColumnConfig proctime = new ColumnConfig("processingTime", "Proc. Time", 75);
        proctime.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String property,
                    ColumnData config, int rowIndex, int colIndex,
                    ListStore<BeanModel> store,
                    Grid<BeanModel> grid) {
                // The raw Long is turned into display text by CommonUIUtil.toTimestamp.
                Long procTime = (Long)model.get("processingTime");
                return CommonUIUtil.toTimestamp(procTime);
            }
        });
        columns.add(proctime);

        ColumnConfig err = new ColumnConfig("errorCount", "Error Count", 75);
        columns.add(err);

        ColumnConfig mintime = new ColumnConfig("minTime", "Min Time", 75);
        columns.add(mintime);

        ColumnConfig maxtime = new ColumnConfig("maxTime", "Max Time", 75);
        columns.add(maxtime);

        // The column is bound to singleThreaded but shows its negation, so singleThreaded = true
        // displays as false for "Mult. Thread".
        ColumnConfig multthrd = new ColumnConfig("singleThreaded", "Mult. Thread", 75);
        multthrd.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String property,
                    ColumnData config, int rowIndex, int colIndex,
                    ListStore<BeanModel> store,
                    Grid<BeanModel> grid) {
                Boolean singleThreaded = (Boolean)model.get("singleThreaded");
                return CommonUIUtil.booleanToCasual(!singleThreaded);
            }
        });
        columns.add(multthrd);
        
        ColumnModel columnModel = new ColumnModel(columns);

        grid = new BasicGrid<BeanModel>(store, columnModel);
        grid.enableQuickTip();
        grid.addPlugin(r);
        
        // The name column takes whatever width the fixed 75-pixel columns leave.
        grid.setAutoExpandColumn("name");
        contentPanel.add(grid);

        add(contentPanel);
        
        // Polling starts only here, after store is assigned, so refreshAndMerge always has a store
        // to merge into.
        refreshTimer.scheduleRepeating(REFRESH_IN_SECONDS*1000);
        
    }

    /**
     * Cancelling stops the 5-second calls to the service once the page is no longer shown.
     */
    protected void hidePage() {
        refreshTimer.cancel();
    }

    @Override
    public void refresh() {
        // Do nothing
    }

    /**
     * Created with the panel, so the same timer is rescheduled on each showing and cancelled by
     * hidePage.
     */
    private Timer refreshTimer = new Timer() {

        @Override
        public void run() {
            refreshAndMerge();
        }
    };

    /**
     * Calls the service directly rather than reloading through the loader, so existing row models
     * are edited in place.
     */
    protected void refreshAndMerge() {
        // Get new data
        tcatModule.getTcatService().listServletDetails(serverId, context, new AbstractCallback<List<ServletDetails>>(menuPanel) {

            public void onCallSuccess(List<ServletDetails> servletDetails) {
                mergeServletDetails(servletDetails, store);
            }
        });
    }
    
    /**
     * Works in three passes. It indexes the new list by servlet name, then walks the current rows,
     * copying fields into changed rows and removing rows whose name is absent. Finally it adds
     * servlets not yet shown. Example: rows {a, b} and new list {b, c} leave a removed, b updated
     * if it differs, and c added.
     */
    private void mergeServletDetails(List<ServletDetails> servletDetails, ExtendedListStore<BeanModel> store) {
        // Servlets of one webapp share the application name, so they are keyed by servlet name
        Map<String,ServletDetails> servletMap = new HashMap<String,ServletDetails>();
        for (ServletDetails detail : servletDetails) {
             // If two entries share a name, the later one replaces the earlier in the map.
             servletMap.put(detail.getServletName(), detail);
        }
        
        List<String> updated = new ArrayList<String>();
        // Update any we know about
        for (BeanModel existing : store.getAllModels()) {
            ServletDetails detail = (ServletDetails)existing.getBean();
            ServletDetails merge = servletMap.get(existing.get("servletName"));
            if (merge != null)
            {
                // Copy whatever we get from the new bean
                if (!merge.equals(detail))
                {
                    detail.setAllocationCount(merge.getAllocationCount());
                    detail.setAllocationCount(merge.getAllocationCount());
                    detail.setApplicationName(merge.getApplicationName());
                    detail.setAvailable(merge.isAvailable());
                    detail.setErrorCount(merge.getErrorCount());
                    detail.setJspFile(merge.getJspFile());
                    detail.setLoadOnStartup(merge.getLoadOnStartup());
                    detail.setLoadTime(merge.getLoadTime());

                    // The mappings go into a fresh list, so the row's bean does not hold the
                    // incoming bean's list object.
                    List<String> mappings = new ArrayList<String>();
                    for(String m : merge.getMappings()){
                        mappings.add(m);
                    }
                    detail.setMappings(mappings);
                    detail.setMaxInstances(merge.getMaxInstances());
                    detail.setMaxTime(merge.getMaxTime());
                    detail.setMinTime(merge.getMinTime());
                    detail.setProcessingTime(merge.getProcessingTime());
                    detail.setRequestCount(merge.getRequestCount());
                    detail.setRunAs(merge.getRunAs());
                    detail.setServletClass(merge.getServletClass());
                    detail.setServletName(merge.getServletName());
                    detail.setSingleThreaded(merge.isSingleThreaded());

                    // Tells the store this model changed so the grid redraws the row.
                    store.update(existing);
                }
                // Recorded whether or not fields changed, so an unchanged servlet is not added a
                // second time below.
                updated.add(merge.getServletName());
                continue;
            }
            // A row whose servlet name is missing from the new list is dropped from the grid.
            store.remove(existing);
        }
        
        // Add anything we don't have
        List<BeanModel> added = new ArrayList<BeanModel>(servletMap.size());
        for (ServletDetails newServlet : servletMap.values()) {
            if (!updated.contains(newServlet.getServletName())) {
                added.add(servletDetailsFactory.createModel(newServlet));
            }
        }
        store.add(added);
        // Commits the pending record changes made by the update, remove and add calls above.
        store.commitChanges();
    }
}
