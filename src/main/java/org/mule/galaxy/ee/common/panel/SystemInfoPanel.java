/*
 * Rebuilds the page content on each call to doShowPage. It first empties the inherited panel, then
 * adds a headed ContentPanel that wraps a ChartUtil container holding the CPU, memory and swap
 * charts.
 */
package org.mule.galaxy.ee.common.panel;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;

import org.mule.galaxy.ee.common.charts.ChartContainer;
import org.mule.galaxy.ee.common.charts.ChartUtil;
import org.mule.galaxy.ee.common.charts.OsCpuUsageChart;
import org.mule.galaxy.ee.common.charts.OsMemoryUsageChart;
import org.mule.galaxy.ee.common.charts.OsSwapUsageChart;
import org.mule.galaxy.web.client.admin.AbstractAdministrationComposite;
import org.mule.galaxy.web.client.admin.AdministrationPanel;

/**
 * Administration page with the charts of the console's own host: CPU, memory and swap, drawn
 * anew on every show.
 */
public class SystemInfoPanel extends AbstractAdministrationComposite {

    public SystemInfoPanel(AdministrationPanel adminPanel) {
        super(adminPanel);
    }

    @Override
    public void doShowPage() {
        // Clearing first stops repeated shows from stacking another copy of the charts under the
        // first.
        panel.clear();
        ContentPanel content = new ContentPanel();
        content.setHeading("System Information");
        // Auto height lets the content panel grow to fit its charts instead of needing a fixed
        // size.
        content.setAutoHeight(true);
        LayoutContainer charts = ChartUtil.getDefaultContainer(3);
        // New chart objects are built on every show with the same arguments, so charts from
        // earlier shows are never reused.
        charts.add(new ChartContainer(new OsCpuUsageChart(null)));
        charts.add(new ChartContainer(new OsMemoryUsageChart(null, 0)));
        charts.add(new ChartContainer(new OsSwapUsageChart(null, 0)));
        content.add(charts);
        panel.add(content);
    }
}
