package org.mule.galaxy.ee.common.charts;

/**
 * Chart of the used memory of one of a server's JVM memory pools.
 */
public class MemoryUsageChart extends AbstractChartImage {

    private final String poolName;
    private final Long max;

    /**
     * @param max the pool's maximum size in bytes, the top of the chart; null or negative when the
     *            pool has none.
     */
    public MemoryUsageChart(String serverId, String poolName, Long max) {
        // Starts at the normal size.
        super(serverId, false);
        this.poolName = poolName;
        this.max = max;
    }

    protected ChartBuilder urlBuilder() {
        // A null max is left out of the URL, while a negative one is sent as it is. The pool name
        // is sent as the series.
        return super.urlBuilder()
                .currentSize()
                .seriesParam(poolName)
                .param("max", max == null ? null : max.toString())
                .provider(getProvider());
    }

    protected String getProvider() {
        return "memory";
    }

    public String getToolTipText() {
        // For example, the pool "Old Gen" gives the tool tip "Old Gen Usage".
        return poolName + " Usage";
    }

    public String getPoolName() {
        return poolName;
    }
}
