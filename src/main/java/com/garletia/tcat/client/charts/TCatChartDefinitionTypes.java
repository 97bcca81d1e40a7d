/*
 * Declares three per-webapp chart types (request count, average response time, error count) and
 * registers them with the inherited type registry on construction. Each type has an id, a display
 * label, a metric pattern and a unit. The chart factory matches these ids to choose a chart image
 * and a config renderer.
 */
package com.garletia.tcat.client.charts;

import org.mule.galaxy.ee.common.charts.ChartDefinitionType;
import org.mule.galaxy.ee.common.charts.ChartDefinitionTypes;
import org.mule.galaxy.ee.common.dto.ChartDefinition;

public class TCatChartDefinitionTypes extends ChartDefinitionTypes {

    /**
     * In each pattern, "{0}" marks the per-webapp slot. The config renderer calls configureMetric
     * with a one-element array holding the context.
     */
    public static final ChartDefinitionType TOTAL_APP_REQUEST_CHART = new ChartDefinitionType("TOTAL_APP_REQUEST_CHART", "Request Count",
            "app.requests.{0}", ChartDefinition.Unit.PER_MINUTE);

    public static final ChartDefinitionType TOTAL_APP_RESPONSE_CHART = new ChartDefinitionType("TOTAL_APP_RESPONSE_CHART", "Avg Response Time",
            "app.avg_proc_time.{0}", ChartDefinition.Unit.MILLISECONDS);

    public static final ChartDefinitionType TOTAL_APP_ERROR_CHART = new ChartDefinitionType("TOTAL_APP_ERROR_CHART", "Error Count",
            "app.errors.{0}", ChartDefinition.Unit.PER_MINUTE);

    /**
     * Registration happens per instance, so these types are added only when this subclass is
     * constructed.
     */
    public TCatChartDefinitionTypes() {
        registerChartDefinitionType(TOTAL_APP_REQUEST_CHART);
        registerChartDefinitionType(TOTAL_APP_RESPONSE_CHART);
        registerChartDefinitionType(TOTAL_APP_ERROR_CHART);
    }
}
