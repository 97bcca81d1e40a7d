/*
 * Shows a server's operating-system details as label/value pairs, with CPU, memory and swap usage
 * charts below. doShowPage starts a loader whose proxy calls getRuntimeInformation, and the
 * success callback stores the result. It then draws the details table and builds or refreshes the
 * charts. refresh redraws both from the stored runtimeInfo without a new RPC, so doShowPage's
 * fetch must have succeeded first.
 */
package com.garletia.tcat.client.ui.server.system;

import com.extjs.gxt.ui.client.data.BaseLoader;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.client.ui.server.AbstractServerSubPanel;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.charts.Chart;
import org.mule.galaxy.ee.common.charts.ChartContainer;
import org.mule.galaxy.ee.common.charts.OsCpuUsageChart;
import org.mule.galaxy.ee.common.charts.OsMemoryUsageChart;
import org.mule.galaxy.ee.common.charts.OsSwapUsageChart;
import org.mule.galaxy.ee.common.dto.RuntimeInformation;
import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class SystemOSInfoPanel extends AbstractServerSubPanel {

    private FlowPanel runtimePanel;
    private FlowPanel chartWrapper;
    /**
     * The last fetched server information. renderRuntimeInformation and the first chart build read
     * it, so it must be set before either runs.
     */
    private RuntimeInformation runtimeInfo;

    private List<Chart> charts;
    /**
     * False until the first chart build. After that handleChartRendering only refreshes the three
     * existing charts.
     */
    private boolean chartsRendered = false;

    public SystemOSInfoPanel(SystemContainerPanel container, ServerMenuPanel menuPanel, String serverId) {
        super(container, menuPanel, serverId);
        // Both panels are created once and re-added by each doShowPage, so the charts built on the
        // first fetch persist.
        runtimePanel = new FlowPanel();
        chartWrapper = new FlowPanel();
    }

    public String getName() {
        return "OS Information";
    }

    /**
     * Constructs the panel showing the OS runtime information and charts.
     *
     * @see AbstractServerSubPanel#doShowPage()
     */
    @SuppressWarnings("unchecked")
    public void doShowPage() {
        // Clears earlier contents so repeated calls do not stack panels.
        removeAll();

        final TcatServiceAsync svc = tcatModule.getTcatService();
        RpcProxy<RuntimeInformation> proxy = new RpcProxy<RuntimeInformation>() {
            protected void load(Object loadConfig, final AsyncCallback<RuntimeInformation> callback) {
                // The result is handled directly in this callback, where it is stored, the table
                // is redrawn and the charts are handled. The loader's own callback parameter is
                // not called here.
                svc.getRuntimeInformation(serverId, new AbstractCallback<RuntimeInformation>(menuPanel) {
                    public void onCallSuccess(RuntimeInformation runtimeInformation) {
                        runtimeInfo = runtimeInformation;
                        renderRuntimeInformation();
                        handleChartRendering();
                    }
                });
            }
        };

        BeanModelReader reader = new BeanModelReader();
        BaseLoader loader = new BaseLoader(proxy, reader);
        loader.load();

        ContentPanel contentPanel = new PaddedContentPanel();
        contentPanel.add(runtimePanel);
        contentPanel.add(this.chartWrapper);
        add(contentPanel);
    }

    private void renderRuntimeInformation() {
        // Clears the previous table so each redraw replaces rather than appends.
        this.runtimePanel.clear();

        // Eight columns hold four label/value pairs per row, so the eight pairs below fill two
        // rows.
        TableLayout layout = new TableLayout(8);
        layout.setCellPadding(2);
        layout.setCellSpacing(2);

        LayoutContainer c = new LayoutContainer(layout);

        c.add(WidgetHelper.columnLabel("OS:"));
        c.add(new Label(runtimeInfo.getOsName()));

        c.add(WidgetHelper.columnLabel("Version:"));
        c.add(new Label(runtimeInfo.getOsVersion()));

        c.add(WidgetHelper.columnLabel("Start Time:"));
        // Start time is a long turned into a date, and uptime is a timestamp shown as a duration.
        c.add(new Label(CommonUIUtil.longToDate(runtimeInfo.getStartTime())));

        c.add(WidgetHelper.columnLabel("Uptime:"));
        c.add(new Label(CommonUIUtil.timestampToDisplaySize(runtimeInfo.getUptime())));

        c.add(WidgetHelper.columnLabel("Total Memory:"));
        c.add(new Label(CommonUIUtil.byteCountToDisplaySize(runtimeInfo.getTotalPhysicalMemorySize())));

        c.add(WidgetHelper.columnLabel("Free Memory:"));
        c.add(new Label(CommonUIUtil.byteCountToDisplaySize(runtimeInfo.getFreePhysicalMemorySize())));

        c.add(WidgetHelper.columnLabel("Total Swap:"));
        c.add(new Label(CommonUIUtil.byteCountToDisplaySize(runtimeInfo.getTotalSwapSpaceSize())));

        c.add(WidgetHelper.columnLabel("Free Swap:"));
        c.add(new Label(CommonUIUtil.byteCountToDisplaySize(runtimeInfo.getFreeSwapSpaceSize())));

        this.runtimePanel.add(c);
    }

    private void handleChartRendering() {
        if (!chartsRendered) {
            charts = new ArrayList<Chart>();
            charts.add(new OsCpuUsageChart(serverId));
            // The memory and swap charts are scaled by the totals from the first fetch, and later
            // refreshes keep those totals.
            charts.add(new OsMemoryUsageChart(serverId, runtimeInfo.getTotalPhysicalMemorySize()));
            charts.add(new OsSwapUsageChart(serverId, runtimeInfo.getTotalSwapSpaceSize()));

            LayoutContainer layoutContainer = new LayoutContainer();
            layoutContainer.setStyleName("padded-panel");
            layoutContainer.setLayout(new TableLayout(3));

            for (Chart chart : charts) {
                layoutContainer.add(new ChartContainer(chart));
            }
            layoutContainer.layout(true);

            chartWrapper.add(layoutContainer);
        } else {
            // Later calls refresh the existing charts instead of creating new ones.
            CommonUIUtil.refreshCharts(charts);
        }

        chartsRendered = true;
    }

    public void refresh() {
        renderRuntimeInformation();
        handleChartRendering();
    }

    /**
     * Adds only the base class's page buttons, with no OS-specific buttons.
     */
    public void setPageButtons() {
        super.setPageButtons();
    }

}
