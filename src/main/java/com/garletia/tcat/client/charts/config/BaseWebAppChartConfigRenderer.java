/*
 * Configuration panel for per-webapp charts that adds a required "Webapp Context" field to the
 * base chart settings. Rendering creates the field and fills it from the definition's
 * "webapp.context" entry. Validation combines the base result with the field's own check. Saving
 * writes the context back and passes it to configureMetric.
 */
package com.garletia.tcat.client.charts.config;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.TextField;

import java.util.Map;

import org.mule.galaxy.ee.common.charts.config.BaseChartTypeConfigRenderer;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.rpc.ServerServiceAsync;
import org.mule.galaxy.web.client.ui.field.RequiredTextField;

public class BaseWebAppChartConfigRenderer extends BaseChartTypeConfigRenderer {

    /**
     * Assigned only in renderConfigurationPanel, so validate and saveConfiguration must run after
     * rendering.
     */
    private TextField<String> appContext;

    public BaseWebAppChartConfigRenderer(ServerServiceAsync serverService, ChartDefinition chartDefinition) {
        super(serverService, chartDefinition);
    }

    public BaseWebAppChartConfigRenderer(ServerServiceAsync serverService, ChartDefinition chartDefinition,
                                         boolean enableAggregateSupport) {
        super(serverService, chartDefinition, enableAggregateSupport);
    }

    public void renderConfigurationPanel(LayoutContainer panel) {
        super.renderConfigurationPanel(panel);

        appContext = new RequiredTextField();
        appContext.setFieldLabel("Webapp Context");
        appContext.setToolTip("The webapp context (/foo)");
        // When the configuration has no "webapp.context" entry, the field starts empty.
        appContext.setValue(getChartDefinition().getConfiguration().get("webapp.context"));

        panel.add(appContext);
    }

    public boolean validate() {
        boolean ok = super.validate();
        // The non-short-circuit &= still validates the field when the base check fails, so its
        // error marker shows as well.
        ok &= appContext.validate();
        return ok;
    }

    public void saveConfiguration() {
        super.saveConfiguration();

        Map<String, String> config = getChartDefinition().getConfiguration();
        // Stores the raw value under the same key that rendering reads, so the next edit starts
        // with it.
        config.put("webapp.context", appContext.getValue());

        configureMetric(new String[]{appContext.getValue()});
    }
}
