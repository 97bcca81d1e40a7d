package org.mule.galaxy.ee.common.charts;

/**
 * Chart of the swap space in use on a server's host.
 */
public class OsSwapUsageChart extends AbstractChartImage {

    private final long totalSwap;

    /**
     * @param totalSwap the host's swap space in bytes, the top of the chart; 0 when unknown.
     */
    public OsSwapUsageChart(String serverId, long totalSwap) {
        super(serverId, false);
        this.totalSwap = totalSwap;
    }

    protected ChartBuilder urlBuilder() {
        // As with the physical memory chart, the max is always sent, as 0 when the swap size is
        // unknown.
        return super.urlBuilder()
                .currentSize()
                .param("max", String.valueOf(totalSwap))
                .provider(getProvider());
    }

    protected String getProvider() {
        return "os_swap";
    }

    public String getToolTipText() {
        return "Swap Space Usage";
    }
}
