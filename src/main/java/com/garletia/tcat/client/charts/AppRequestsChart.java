/*
 * Chart image showing the request count of one webapp on a server. It selects the "app_req"
 * provider and passes the webapp context as the series parameter.
 */
package com.garletia.tcat.client.charts;

import org.mule.galaxy.ee.common.charts.AbstractChartImage;

public class AppRequestsChart extends AbstractChartImage {

    protected static final String PROVIDER_NAME = "app_req";

    private final String context;

    public AppRequestsChart(String serverId, String context) {
        super(serverId, false);
        this.context = context;
    }

    /**
     * Extends the inherited URL builder. Keeping the seriesParam step is what scopes the chart to
     * the context given at construction.
     */
    protected ChartBuilder urlBuilder() {
        return super.urlBuilder()
                .currentSize()
                .noLegend()
                .seriesParam(getContext())
                .provider(getProvider());
    }

    protected String getProvider() {
        return PROVIDER_NAME;
    }

    public String getToolTipText() {
        return "Number of Requests";
    }


    public String getContext() {
        return context;
    }
}
