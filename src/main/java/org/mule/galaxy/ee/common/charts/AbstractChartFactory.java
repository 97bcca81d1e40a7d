package org.mule.galaxy.ee.common.charts;

import com.garletia.console.client.AbstractConsoleModule;

import org.mule.galaxy.ee.common.charts.config.BaseChartTypeConfigRenderer;
import org.mule.galaxy.ee.common.charts.config.ConfigurableChartRenderer;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.rpc.ServerServiceAsync;

/**
 * Makes the image and the settings form of a dashboard chart from its definition. Products
 * subclass it for their chart types and pass other types to these methods.
 */
public abstract class AbstractChartFactory {

    /** The module's server service, for settings forms that list servers. */
    protected ServerServiceAsync serverService;

    public AbstractChartFactory(AbstractConsoleModule consoleModule) {
        // Read once and kept, so a later change of the module's service is not seen by this
        // factory.
        this.serverService = consoleModule.getServerService();
    }

    /**
     * @return the chart of the definition for the server, or null for a type nobody knows.
     */
    public AbstractChartImage createChartImageBase(ChartDefinition chartDefinition, String serverId) {
        // Always null here, whatever the definition, so callers must handle null.
        return null;
    }

    /**
     * @return a form with the settings every chart has.
     */
    public ConfigurableChartRenderer createChartConfigRendererBase(ChartDefinition chartDefinition) {
        // Each call builds a new renderer, so two open settings forms never share one.
        return new BaseChartTypeConfigRenderer(serverService, chartDefinition);
    }
}
