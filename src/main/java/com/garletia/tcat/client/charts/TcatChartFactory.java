/*
 * Maps the three web-app chart types to chart images and config renderers. Each create method
 * compares the definition's type string with the type ids in turn and returns the first match. Any
 * type that does not match falls back to the inherited factory. Both paths start from the same
 * ChartDefinition, so the image and its configuration panel stay paired by type.
 */
package com.garletia.tcat.client.charts;

import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.tcat.client.charts.config.BaseWebAppChartConfigRenderer;

import org.mule.galaxy.ee.common.charts.AbstractChartFactory;
import org.mule.galaxy.ee.common.charts.AbstractChartImage;
import org.mule.galaxy.ee.common.charts.config.ConfigurableChartRenderer;
import org.mule.galaxy.ee.common.dto.ChartDefinition;

public class TcatChartFactory extends AbstractChartFactory {

    public TcatChartFactory(AbstractConsoleModule consoleModule) {
        super(consoleModule);
    }

    /**
     * A definition typed TOTAL_APP_ERROR_CHART's id yields a TotalErrorChart for serverId. A null
     * type throws NullPointerException at the first equals.
     */
    public AbstractChartImage createChartImageBase(ChartDefinition chartDefinition, String serverId) {
        String type = chartDefinition.getType();
        if (type.equals(TCatChartDefinitionTypes.TOTAL_APP_REQUEST_CHART.getId())) {
            return new TotalAvgRequestsChart(serverId);
        } else if (type.equals(TCatChartDefinitionTypes.TOTAL_APP_RESPONSE_CHART.getId())) {
            return new TotalAvgResponseChart(serverId);
        } else if (type.equals(TCatChartDefinitionTypes.TOTAL_APP_ERROR_CHART.getId())) {
            return new TotalErrorChart(serverId);
        }
        return super.createChartImageBase(chartDefinition, serverId);
    }

    /**
     * All three types share one renderer class, which adds the webapp context field. serverService
     * is inherited from the base factory.
     */
    public ConfigurableChartRenderer createChartConfigRendererBase(ChartDefinition chartInfo) {
        String type = chartInfo.getType();
        if (type.equals(TCatChartDefinitionTypes.TOTAL_APP_REQUEST_CHART.getId())) {
            return new BaseWebAppChartConfigRenderer(serverService, chartInfo);
        } else if (type.equals(TCatChartDefinitionTypes.TOTAL_APP_RESPONSE_CHART.getId())) {
            return new BaseWebAppChartConfigRenderer(serverService, chartInfo);
        } else if (type.equals(TCatChartDefinitionTypes.TOTAL_APP_ERROR_CHART.getId())) {
            return new BaseWebAppChartConfigRenderer(serverService, chartInfo);
        }

        return super.createChartConfigRendererBase(chartInfo);
    }

}
