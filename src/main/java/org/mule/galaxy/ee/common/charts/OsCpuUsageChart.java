package org.mule.galaxy.ee.common.charts;

/**
 * Chart of the CPU load of a server's process, in percent.
 */
public class OsCpuUsageChart extends AbstractChartImage {

    public OsCpuUsageChart(String serverId) {
        super(serverId, false);
    }

    protected ChartBuilder urlBuilder() {
        // Only the size is sent, with no max, because the values are percentages.
        return super.urlBuilder().currentSize().provider(getProvider());
    }

    protected String getProvider() {
        return "os_cpu";
    }

    public String getToolTipText() {
        return "CPU Usage";
    }
}
