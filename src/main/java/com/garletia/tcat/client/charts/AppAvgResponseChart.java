/*
 * Chart image showing one webapp's average processing time on a server. It extends the shared
 * chart image and adds the webapp context as the series parameter and "app_avg_proc_time" as the
 * data provider. It also supplies its own tooltip.
 */
package com.garletia.tcat.client.charts;

import org.mule.galaxy.ee.common.charts.AbstractChartImage;

public class AppAvgResponseChart extends AbstractChartImage {
    protected static final String PROVIDER_NAME = "app_avg_proc_time";
    private final String context;

    public AppAvgResponseChart(String serverId, String context) {
        super(serverId, false);
        this.context = context;
    }

    /**
     * Adds to the inherited builder rather than replacing it, so the base chart parameters stay in
     * place. The series parameter is read through getContext().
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
        return "Average Response Time";
    }

    public String getContext() {
        return context;
    }
}
