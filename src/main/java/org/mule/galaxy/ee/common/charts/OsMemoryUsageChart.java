package org.mule.galaxy.ee.common.charts;

/**
 * Chart of the physical memory in use on a server's host.
 */
public class OsMemoryUsageChart extends AbstractChartImage {

    private final long totalPhysicalMemory;

    /**
     * @param totalPhysicalMemory the host's memory in bytes, the top of the chart; 0 when unknown.
     */
    public OsMemoryUsageChart(String serverId, long totalPhysicalMemory) {
        super(serverId, false);
        this.totalPhysicalMemory = totalPhysicalMemory;
    }

    protected ChartBuilder urlBuilder() {
        // The max is always sent as a decimal byte count, and it is sent as 0 when the host's
        // memory is unknown.
        return super.urlBuilder()
                .currentSize()
                .param("max", String.valueOf(totalPhysicalMemory))
                .provider(getProvider());
    }

    protected String getProvider() {
        return "os_memory";
    }

    public String getToolTipText() {
        return "Physical Memory Usage";
    }
}
