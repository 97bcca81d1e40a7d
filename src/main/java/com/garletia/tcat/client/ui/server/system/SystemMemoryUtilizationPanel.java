/*
 * Shows one server's memory pools as a grid grouped by pool type with per-group totals, and a
 * usage chart for each pool underneath. doShowPage builds the grid on a loader whose proxy calls
 * getMemoryPools; each load rebuilds the name-to-maximum cache and then calls renderCharts. The
 * first renderCharts call creates the charts, and later calls only redraw them. refresh fetches
 * the pools again, merges them into the existing store and redraws the charts. It depends on state
 * set by doShowPage and its first load, so doShowPage must run first. The toolbar buttons ask the
 * server to run garbage collection or finalization.
 */
package com.garletia.tcat.client.ui.server.system;

import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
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
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.fx.FxConfig;
import com.extjs.gxt.ui.client.store.GroupingStore;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.grid.GridGroupRenderer;
import com.extjs.gxt.ui.client.widget.grid.GroupColumnData;
import com.extjs.gxt.ui.client.widget.grid.GroupSummaryView;
import com.extjs.gxt.ui.client.widget.grid.SummaryColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.SummaryRenderer;
import com.extjs.gxt.ui.client.widget.grid.SummaryType;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.client.ui.server.AbstractServerSubPanel;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.charts.ChartContainer;
import org.mule.galaxy.ee.common.charts.MemoryUsageChart;
import org.mule.galaxy.ee.common.dto.MemoryPool;
import org.mule.galaxy.ee.common.ui.ByteConversionRenderer;
import org.mule.galaxy.ee.common.ui.ByteConversionSummaryRenderer;
import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.DefaultLoadListener;

/**
 * The summary grid widget used to display the List of system memory pool
 * statistics and summary stats (i.e. group, totals, etc)
 *
 */
public class SystemMemoryUtilizationPanel extends AbstractServerSubPanel {

    /**
     * A cache of the maximum values for each memory pool, keyed by pool name.
     */
    private Map<String, Long> memoryPoolNameCache;

    /**
     * The store which populates the grid.
     */
    private GroupingStore<BeanModel> store;

    /**
     * Receives and displays MemoryUsageCharts
     */
    private FlowPanel chartWrapper;

    /**
     * False until renderCharts has built the charts once. After that renderCharts only redraws the
     * existing charts, so a pool that appears after the first build gets no chart.
     */
    private boolean chartsRendered;

    /**
     * The list of charts
     */
    private List<ChartContainer> charts;

    /**
     * Wraps MemoryPool beans as BeanModel instances so that mergeMemoryPools can hand fresh rows
     * to the store.
     */
    private final BeanModelFactory factory = BeanModelLookup.get().getFactory(MemoryPool.class);

    public SystemMemoryUtilizationPanel(SystemContainerPanel container, ServerMenuPanel menuPanel, String serverId) {

        super(container, menuPanel, serverId);

        // Created once, so the charts placed in it by the first renderCharts call are kept when
        // doShowPage runs removeAll and then adds this wrapper back.
        chartWrapper = new FlowPanel();

    }


    public String getName() {
        return "Memory Utilization";
    }

    /**
     * Constructs the grid of memory pools and the chart wrapper.
     *
     * @see AbstractServerSubPanel#doShowPage()
     */
    @SuppressWarnings("unchecked")
    public void doShowPage() {
        // Clears whatever an earlier doShowPage added, so showing the page again does not stack a
        // second grid.
        removeAll();

        final TcatServiceAsync svc = tcatModule.getTcatService();
        // The loader's loadConfig is ignored; every load fetches the full pool list for this
        // serverId.
        RpcProxy<List<MemoryPool>> proxy = new RpcProxy<List<MemoryPool>>() {
            protected void load(Object loadConfig, final AsyncCallback<List<MemoryPool>> callback) {
                svc.getMemoryPools(serverId, callback);
            }
        };

        // loader
        BeanModelReader reader = new BeanModelReader();
        ListLoader loader = new BaseListLoader(proxy, reader);
        loader.setRemoteSort(false);
        // Runs after every successful load. The cache must be filled before renderCharts, because
        // the first chart build iterates over it.
        loader.addLoadListener(new DefaultLoadListener(menuPanel) {
            @Override
            public void loaderLoad(LoadEvent le) {
                populateMemoryPoolCache(((ListLoadResult) le.getData()).getData());
                renderCharts();
            }
        });
        // The store is bound to the loader on the next line, after load() is called. This relies
        // on the asynchronous RPC answer arriving after the store is already listening.
        loader.load();
        store = new GroupingStore<BeanModel>(loader);
        // Groups rows by the "type" property, for example HEAP and NON_HEAP, and each group gets
        // its own summary row.
        store.groupBy("type");
        store.setMonitorChanges(true);

        ContentPanel contentPanel = new PaddedContentPanel();
        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();

        // Unnamed icon column at index 0. HEAP rows get the green package icon, and every other
        // type, including NON_HEAP, gets the brick icon.
        SummaryColumnConfig icon = new SummaryColumnConfig("", "", 26);
        icon.setRenderer(new GridCellRenderer() {
            public Object render(ModelData modelData, String property, ColumnData columnData, int rowIndex, int colIndex, ListStore listStore, Grid grid) {
                String type = (String) modelData.get("type");
                String imagePath = "galaxy-plugins/images/icons/brick.gif";
                if ("HEAP".equals(type)) {
                    imagePath = "galaxy-plugins/images/icons/package_green.gif";
                } else if ("NON_HEAP".equals(type)) {
                    imagePath = "galaxy-plugins/images/icons/brick.gif";
                }
                return new Image(imagePath);
            }
        });
        columns.add(icon);

        SummaryColumnConfig name = new SummaryColumnConfig("name", "Name", 150);
        name.setRenderer(new FauxLinkRenderer());
        // The name column shows the label "Total" on each group summary row.
        name.setSummaryRenderer(new SummaryRenderer() {
            public String render(Number value, Map<String, Number> data) {
                return "Total";
            }
        });
        columns.add(name);

        // usageScore holds an Integer percentage. The renderer divides it by 100 for the percent
        // format, so 75 becomes 0.75 and shows as 75%.
        SummaryColumnConfig<Double> usage = new SummaryColumnConfig<Double>("usageScore", "Usage Score", 150);
        usage.setRenderer(new GridCellRenderer<ModelData>() {
            public Object render(ModelData modelData, String property, ColumnData columnData, int rowIndex, int colIndex, ListStore listStore, Grid grid) {
                NumberFormat nf = NumberFormat.getPercentFormat();
                return nf.format(((Integer) modelData.get(property) / 100.00));
            }
        });
        // Called once per row of a group with a data map shared across that group. It adds the
        // row's used and max into the keys "usageScoreused" and "usageScoremax" and returns the
        // running ratio, so the last row's return is the group ratio. For example, rows with used
        // 30 and max 100 and with used 20 and max 300 give 50/400 = 0.125. If the summed max is 0,
        // the division is done in double and gives NaN or Infinity rather than an exception.
        usage.setSummaryType(new SummaryType<Double>() {
            public Double render(Object value, ModelData modelData, String field, Map<String, Object> data) {
                Long used = (Long) data.get(field + "used");
                if (used == null) used = new Long(0);
                used += ((Long) modelData.get("used"));
                data.put(field + "used", used);

                Long max = (Long) data.get(field + "max");
                if (max == null) max = new Long(0);
                max += ((Long) modelData.get("max"));
                data.put(field + "max", max);

                return used / Double.valueOf(max);
            }
        });
        usage.setSummaryRenderer(new SummaryRenderer() {
            public String render(Number value, Map<String, Number> data) {
                NumberFormat nf = NumberFormat.getPercentFormat();
                return nf.format(value.doubleValue());
            }
        });
        columns.add(usage);

        // The Used, Maximum and Initial columns are plain sums per group, shown as byte sizes in
        // both cells and summaries.
        SummaryColumnConfig used = new SummaryColumnConfig("used", "Used", 120);
        used.setRenderer(new ByteConversionRenderer());
        used.setSummaryType(SummaryType.SUM);
        used.setSummaryRenderer(new ByteConversionSummaryRenderer());
        columns.add(used);

        SummaryColumnConfig max = new SummaryColumnConfig("max", "Maximum", 120);
        max.setRenderer(new ByteConversionRenderer());
        max.setSummaryType(SummaryType.SUM);
        max.setSummaryRenderer(new ByteConversionSummaryRenderer());
        columns.add(max);

        SummaryColumnConfig initial = new SummaryColumnConfig("init", "Initial", 120);
        initial.setRenderer(new ByteConversionRenderer());
        initial.setSummaryType(SummaryType.SUM);
        initial.setSummaryRenderer(new ByteConversionSummaryRenderer());
        columns.add(initial);

        // Holds the grouping field. setShowGroupedColumn(false) below hides it from the rows, and
        // the group header shows the type instead.
        SummaryColumnConfig type = new SummaryColumnConfig("type", "Group", 150);
        columns.add(type);

        ColumnModel cm = new ColumnModel(columns);

        // Skips the closing summary row and summary refresh for any group whose value is "TOTAL".
        // Every other group gets the normal summary handling.
        GroupSummaryView summaryView = new GroupSummaryView() {

            final static String GROUP_TOTAL = "TOTAL";

            @Override
            protected void doGroupEnd(StringBuilder buf, GroupColumnData g, List<ColumnData> cs, int colCount) {
                if (GROUP_TOTAL.equals(g.gvalue)) return;
                super.doGroupEnd(buf, g, cs, colCount);
            }

            @Override
            protected void refreshSummary(String groupField, String group) {
                if (GROUP_TOTAL.equals(group)) return;
                super.refreshSummary(groupField, group);
            }
        };

        summaryView.setShowGroupedColumn(false);
        // Group headers read "Heap Memory Usage" or "Non-Heap Memory Usage", and any other type
        // gets just "Memory Usage".
        summaryView.setGroupRenderer(new GridGroupRenderer() {
            public String render(GroupColumnData data) {
                String prefix = "";
                if ("HEAP".equals(data.group)) {
                    prefix = "Heap ";
                } else if ("NON_HEAP".equals(data.group))
                    prefix = "Non-Heap ";
                return prefix + "Memory Usage";
            }
        });

        Grid<BeanModel> grid = new Grid<BeanModel>(store, cm);
        grid.setView(summaryView);
        grid.setBorders(false);
        grid.setStripeRows(true);
        grid.setAutoWidth(true);
        grid.setAutoHeight(true);
        // The Initial column expands to fill the grid width left over by the fixed-width columns.
        grid.setAutoExpandColumn("init");

        // Column index 1 is Name, because the icon column is index 0, so reordering columns breaks
        // this check. A click toggles zoom on the first chart whose pool name equals the clicked
        // row's name.
        grid.addListener(Events.CellClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent event) {
                GridEvent<?> gridEvent = (GridEvent<?>) event;
                if (gridEvent.getColIndex() == 1) {
                    BeanModel memoryPool = store.getAt(gridEvent.getRowIndex());
                    String memoryPoolName = memoryPool.get("name");
                    for (ChartContainer chartContainer : charts) {
                        MemoryUsageChart memChart = (MemoryUsageChart) chartContainer.getChart();
                        if (memChart.getPoolName().equals(memoryPoolName)) {
                            chartContainer.toggleZoom();
                            break;
                        }
                    }
                }
            }
        });

        contentPanel.add(grid);
        add(contentPanel);
        add(this.chartWrapper);
    }

    /**
     * refreshAndMerge is asynchronous, so renderCharts runs before the merged rows arrive. It
     * needs the first load to have filled the cache and built the charts.
     */
    public void refresh() {
        refreshAndMerge();
        renderCharts();
    }

    /**
     * Adds the "Advise GC" and "Advise Finalization" buttons.
     */
    public void setPageButtons() {
        // The left and right style names pair the two buttons on the page's button panel.
        final ToolbarButton adviseGC = new ToolbarButton("Advise GC");
        adviseGC.setStyleName("toolbar-btn_left");
        adviseGC.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            public void componentSelected(ToolbarButtonEvent toolbarButtonEvent) {
                // Blinks the button as immediate feedback while the RPC is in flight.
                adviseGC.el().blink(FxConfig.NONE);

                // The request only advises collection. Success just shows a notice, and failures
                // go through AbstractCallback with menuPanel.
                tcatModule.getTcatService().adviseGarbageCollection(serverId, new AbstractCallback(menuPanel) {
                    public void onCallSuccess(Object result) {
                        CommonUIUtil.infoDisplay("Garbage Collection Initiated.");
                    }
                });

            }
        });

        container.getPageButtonPanel().add(adviseGC);

        final ToolbarButton adviseFin = new ToolbarButton("Advise Finalization");
        adviseFin.setStyleName("toolbar-btn_right");
        adviseFin.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            public void componentSelected(ToolbarButtonEvent ce) {
                adviseFin.el().blink(FxConfig.NONE);

                tcatModule.getTcatService().adviseFinalization(serverId, new AbstractCallback(menuPanel) {
                    public void onCallSuccess(Object result) {
                        // Besides the popup, this sets an info message and navigates to the
                        // current history token, which re-shows the present page.
                        tcatModule.getGalaxy().setInfoMessageAndGoto(History.getToken(), "Finalization Initiated");
                        CommonUIUtil.infoDisplay("Finalization Initiated.");
                    }
                });

            }
        });

        container.getPageButtonPanel().add(adviseFin);
        // Forces a relayout so the newly added buttons are displayed.
        container.getPageButtonPanel().layout(true);
    }

    /**
     * Refreshes the Memory Pool information and merges the results into the store.
     */
    public void refreshAndMerge() {
        TcatServiceAsync svc = tcatModule.getTcatService();
        // Fetches the same pool list as the initial load but merges it into the store instead of
        // reloading it, so grouping and row order stay in place.
        svc.getMemoryPools(serverId, new AbstractCallback<List<MemoryPool>>(menuPanel) {
            public void onCallSuccess(List<MemoryPool> memoryPools) {
                mergeMemoryPools(memoryPools);
            }
        });
    }

    /**
     * Merges the list of memory pools into the store.
     *
     * @param memoryPools The list of Memory Pool
     */
    private void mergeMemoryPools(List<MemoryPool> memoryPools) {
        // Each pool is wrapped as a new model and passed to store.update, which refreshes the row
        // the store matches to it.
        for (MemoryPool pool : memoryPools) {
            store.update(factory.createModel(pool));
        }
    }

    /**
     * Once we fetch the Pool list the first time, we want to cache
     * Pool names and their Max values for easy reference.  If the
     * status information is refreshed later on the maximum values
     * could change, however a full refresh will need to be
     * done in order to reflect this in the chart heading.
     *
     * @param data the loaded memory pool models
     */
    private void populateMemoryPoolCache(List<BeanModel> data) {
        // Rebuilt from scratch on each load. Pools sharing a name collapse to one entry, and the
        // last one's max wins, so only one chart is made per distinct name.
        memoryPoolNameCache = new HashMap<String, Long>();
        for (BeanModel beanModel : data) {
            MemoryPool p = (MemoryPool) beanModel.getBean();
            memoryPoolNameCache.put(p.getName(), p.getMax());
        }
    }

    /**
     * On the first call, builds one chart per cached pool with its maximum as the scale and lays
     * them out three per row. Chart order follows HashMap iteration, so it is not the grid order.
     * Later calls call render() on each existing chart.
     */
    private void renderCharts() {

        if (!chartsRendered) {
            charts = new ArrayList<ChartContainer>();

            for (Map.Entry<String, Long> entry : memoryPoolNameCache.entrySet()) {
                charts.add(new ChartContainer(new MemoryUsageChart(serverId, entry.getKey(), entry.getValue())));
            }

            LayoutContainer layoutContainer = new LayoutContainer();
            layoutContainer.setStyleName("padded-panel");
            layoutContainer.setLayout(new TableLayout(3));

            for (ChartContainer chartContainer : charts) {
                layoutContainer.add(chartContainer);
            }
            layoutContainer.layout(true);

            chartWrapper.add(layoutContainer);
        } else {
            for (ChartContainer chartContainer : charts) {
                chartContainer.getChart().render();
            }
        }

        // Set after either branch, so only the very first call builds charts.
        chartsRendered = true;
    }

}
