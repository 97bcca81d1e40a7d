/*
 * Chart image showing the server-wide error total. It selects the "total_errors" provider.
 */
package com.garletia.tcat.client.charts;

import org.mule.galaxy.ee.common.charts.AbstractChartImage;

public class TotalErrorChart extends AbstractChartImage {

    protected static final String PROVIDER_NAME = "total_errors";

    public TotalErrorChart(String serverId) {
        super(serverId, false);
    }

    /**
     * Chains onto the inherited builder without a series parameter, which keeps the chart
     * server-wide.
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
        return "Total Errors";
    }

}
