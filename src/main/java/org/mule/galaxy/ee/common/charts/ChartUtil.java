package org.mule.galaxy.ee.common.charts;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;

import java.util.List;

/**
 * Helpers for pages showing charts.
 */
public class ChartUtil {

    /**
     * @return a padded container that puts its charts in rows of the given number of columns.
     */
    public static LayoutContainer getDefaultContainer(int columns) {
        // TableLayout fills a row with the given number of columns before it starts the next row.
        LayoutContainer container = new LayoutContainer(new TableLayout(columns));
        container.setStyleName("padded-panel");
        return container;
    }

    /**
     * Draws each chart again with the latest figures.
     */
    public static void refreshCharts(List<Chart> charts) {
        // Each render builds a new URL, so every chart fetches its picture again.
        for (Chart chart : charts) {
            chart.render();
        }
    }
}
