/*
 * Turns a stored portlet definition into its portlet by its type id, matching the three built-in
 * ids first and then the chart types. getDashboardMenuTypes lists both kinds for the add menu
 * under their own ids, and createPortletDefinition makes a definition for a chosen one. For a
 * chart type that definition gets a chart definition, which createRenderer later needs in order to
 * build a ChartPortlet. ChartPortlet hands drawing and its settings form to factories of the
 * console module.
 */
package com.garletia.console.client.dashboard.portlet;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.charts.AbstractChartImage;
import org.mule.galaxy.ee.common.charts.ChartContainer;
import org.mule.galaxy.ee.common.charts.ChartDefinitionType;
import org.mule.galaxy.ee.common.charts.ChartDefinitionTypes;
import org.mule.galaxy.ee.common.charts.config.BaseChartTypeConfigRenderer;
import org.mule.galaxy.ee.common.charts.config.ConfigurableChartRenderer;
import org.mule.galaxy.ee.common.dto.ChartDefinition;

/**
 * Makes the dashboard's portlets from their definitions: the console's portlet types and, for
 * every chart type, a chart portlet. Products subclass it for their own portlet types.
 */
public class BaseDashboardPortletFactory {

    private final AbstractConsoleModule consoleModule;
    private final PortletDefinitionTypes portletDefinitionTypes;
    private final ChartDefinitionTypes chartDefinitionTypes;

    public BaseDashboardPortletFactory(AbstractConsoleModule consoleModule, PortletDefinitionTypes portletDefinitionTypes,
                                       ChartDefinitionTypes chartDefinitionTypes) {
        this.consoleModule = consoleModule;
        this.portletDefinitionTypes = portletDefinitionTypes;
        this.chartDefinitionTypes = chartDefinitionTypes;
    }

    /**
     * @return the portlet of the definition, or null for an unknown type.
     */
    public AbstractDashboardPortlet createRenderer(PortletDefinition portletDef) {
        // The type must not be null, since it is compared with equals.
        String type = portletDef.getType();
        // Built-in ids are checked before chart types, so a chart type with the same id as a
        // built-in one would never get a chart portlet.
        if (type.equals(PortletDefinitionTypes.GLOBAL_SERVER_HEALTH_PORTLET.getId())) {
            // The health portlet takes no server id; the overview and deployment portlets get the
            // definition's server id.
            return new ServerHealthPortlet(consoleModule, portletDef, PortletDefinitionTypes.GLOBAL_SERVER_HEALTH_PORTLET);
        } else if (type.equals(PortletDefinitionTypes.SERVER_OVERVIEW_STATUS_PORTLET.getId())) {
            return new ServerOverviewPortlet(consoleModule, portletDef, PortletDefinitionTypes.SERVER_OVERVIEW_STATUS_PORTLET,
                                             portletDef.getServerId());
        } else if (type.equals(PortletDefinitionTypes.DEPLOYMENT_STATUS_PORTLET.getId())) {
            return new DeploymentStatusPortlet(consoleModule, portletDef, PortletDefinitionTypes.DEPLOYMENT_STATUS_PORTLET,
                                               portletDef.getServerId());
        }
        ChartDefinitionType chartType = chartDefinitionTypes.getType(type);
        // A chart type alone is not enough: a chart-type definition without a chart definition
        // yields null, like an unknown type.
        if (chartType != null && portletDef.getChartDefinition() != null) {
            return new ChartPortlet(consoleModule, portletDef, chartType);
        }
        return null;
    }

    public AbstractConsoleModule getConsoleModule() {
        return consoleModule;
    }

    /**
     * @return the types a user can add: the portlet types, then the chart types.
     */
    public List<PortletDefinitionType> getDashboardMenuTypes() {
        // Copied, so appending chart types leaves the registry's own list unchanged.
        List<PortletDefinitionType> types = new ArrayList<PortletDefinitionType>(portletDefinitionTypes.getTypes());
        for (ChartDefinitionType chartType : chartDefinitionTypes.getTypes()) {
            // The chart type's id becomes the menu type's id, which lets createPortletDefinition
            // look the chart type up again by that id.
            types.add(new PortletDefinitionType(chartType.getId(), chartType.getName()));
        }
        return types;
    }

    /**
     * @return a new definition of the type; one of a chart type holds a chart definition with the
     *         type's metric pattern.
     */
    public PortletDefinition createPortletDefinition(PortletDefinitionType type) {
        PortletDefinition portletDef = new PortletDefinition(type.getId());
        ChartDefinitionType chartType = chartDefinitionTypes.getType(type.getId());
        if (chartType != null) {
            ChartDefinition chartDef = new ChartDefinition();
            chartDef.setType(chartType.getId());
            Map<String, String> configuration = new HashMap<String, String>();
            // Only the metric pattern is set here. The metric and server id keys are filled when
            // the chart's settings are saved, so a new chart's heading has no metric yet.
            configuration.put(BaseChartTypeConfigRenderer.METRIC_PATTERN, chartType.getMetricPattern());
            chartDef.setConfiguration(configuration);
            portletDef.setChartDefinition(chartDef);
        }
        return portletDef;
    }

    /**
     * A chart of one server, made by the module's chart image factory; its settings are the
     * chart type's, from the module's chart configuration factory.
     */
    private static class ChartPortlet extends AbstractDashboardPortlet {

        private final ChartDefinitionType chartType;
        /**
         * Set by getRenderPanel; stays null if the factory cannot draw this chart type.
         */
        private AbstractChartImage chart;
        /**
         * Set by renderConfiguration; validating and saving need it to have run first.
         */
        private ConfigurableChartRenderer configRenderer;

        ChartPortlet(AbstractConsoleModule consoleModule, PortletDefinition portletDef, ChartDefinitionType chartType) {
            super(consoleModule, portletDef, new PortletDefinitionType(chartType.getId(), chartType.getName()));
            this.chartType = chartType;
        }

        @Override
        protected String getHeading() {
            // Reads the chart definition's configuration map, so both must be present;
            // createPortletDefinition sets both for new charts.
            String metric = getPortletDefinition().getChartDefinition().getConfiguration()
                .get(BaseChartTypeConfigRenderer.METRIC);
            // For a chart type named Heap with metric used and a per-minute unit, this gives
            // "Heap: used (per minute)"; other units add no suffix.
            return chartType.getName() + (metric == null ? "" : ": " + metric)
                   + (chartType.getUnit() == ChartDefinition.Unit.PER_MINUTE ? " (per minute)"
                      : chartType.getUnit() == ChartDefinition.Unit.MILLISECONDS ? " (ms)" : "");
        }

        @Override
        protected ContentPanel getRenderPanel() {
            ContentPanel panel = super.getRenderPanel();
            chart = getConsoleModule().getChartImageFactory()
                .createChartImageBase(getPortletDefinition().getChartDefinition(), getServerId());
            // With no chart the panel shows a message, and doRefresh then does nothing.
            if (chart == null) {
                setMessage("Charts of type " + chartType.getId() + " cannot be drawn.");
            } else {
                panel.add(new ChartContainer(chart));
            }
            return panel;
        }

        @Override
        protected void doRefresh() {
            // Also guards a refresh that comes before getRenderPanel has run.
            if (chart != null) {
                chart.render();
            }
        }

        @Override
        public boolean hasConfiguration() {
            return true;
        }

        @Override
        public void renderConfiguration(LayoutContainer form) {
            // A new renderer is made each time the form is shown, so validate and save act on the
            // latest form.
            configRenderer = getConsoleModule().getChartConfigurationFactory()
                .createChartConfigRendererBase(getPortletDefinition().getChartDefinition());
            configRenderer.renderConfigurationPanel(form);
        }

        @Override
        public boolean validateConfiguration() {
            return configRenderer.validate();
        }

        @Override
        public void saveConfiguration() {
            configRenderer.saveConfiguration();
            // Must follow the renderer's save, which writes the chosen server into the chart
            // configuration. The portlet's server id is copied from there and becomes null when
            // the key is absent.
            getPortletDefinition().setServerId(getPortletDefinition().getChartDefinition().getConfiguration()
                .get(BaseChartTypeConfigRenderer.SERVER_ID));
        }
    }
}
