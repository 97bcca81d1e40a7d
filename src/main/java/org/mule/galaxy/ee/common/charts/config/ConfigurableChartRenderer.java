package org.mule.galaxy.ee.common.charts.config;

import com.extjs.gxt.ui.client.widget.LayoutContainer;

/**
 * The settings form of a chart type: renders its fields, checks them and writes them into the
 * chart's definition.
 */
public interface ConfigurableChartRenderer {

    void renderConfigurationPanel(LayoutContainer panel);

    /**
     * @return whether every field holds an acceptable value.
     */
    boolean validate();

    /**
     * Expects validate() to have passed; writes the fields into the chart definition's
     * configuration.
     */
    void saveConfiguration();
}
