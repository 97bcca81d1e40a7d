package org.mule.galaxy.ee.common.charts;

import com.extjs.gxt.ui.client.widget.LayoutContainer;

/**
 * Holds a chart on a page and draws it as it is added.
 */
public class ChartContainer extends LayoutContainer {

    private final Chart chart;

    public ChartContainer(Chart chart) {
        this.chart = chart;
        addStyleName("chart-container");
        add(chart.asWidget());
        // Rendered at construction, so the picture starts loading as soon as the container exists.
        chart.render();
    }

    public Chart getChart() {
        return chart;
    }

    /**
     * Switches the chart between its normal and its large size.
     */
    public void toggleZoom() {
        chart.toggleZoom();
        // Only a rendered container can lay out again; before that, its first layout picks up the
        // new size.
        if (isRendered()) {
            layout(true);
        }
    }
}
