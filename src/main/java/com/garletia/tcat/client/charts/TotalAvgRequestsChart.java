/*
 * Chart image showing the server-wide request total. It uses the "total_req" provider and its own
 * tooltip.
 */
package com.garletia.tcat.client.charts;

import org.mule.galaxy.ee.common.charts.AbstractChartImage;

public class TotalAvgRequestsChart extends AbstractChartImage {

    protected static final String PROVIDER_NAME = "total_req";

    public TotalAvgRequestsChart(String serverId) {
        super(serverId, false);
    }

    /**
     * No series parameter is added, unlike the per-webapp charts, so the chart is scoped only by
     * the server id.
     */
    protected ChartBuilder urlBuilder() {
        return super.urlBuilder()
                .currentSize()
                .noLegend()
                .provider(getProvider());
    }

    protected String getProvider() {
        return PROVIDER_NAME;
    }

    public String getToolTipText() {
        return "Total Number of Requests";
    }

}
