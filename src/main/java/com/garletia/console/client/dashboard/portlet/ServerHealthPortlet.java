/*
 * Builds a two-column table of label and value rows; doRefresh then asks the dashboard service for
 * the health info and writes the counts into the value labels. The labels are fields so that the
 * callback can update the table after it has been rendered. Subclasses can add rows through
 * appendExtraLabels and show more of the info through onReceivedServerHealthPortletInfo.
 */
package com.garletia.console.client.dashboard.portlet;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.server.ServerUIUtil;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;
import com.google.gwt.user.client.ui.Label;

import org.mule.galaxy.ee.common.dto.AbstractServer;
import org.mule.galaxy.ee.common.dto.ServerHealthPortletInfo;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * Counts the registered servers by their health: running, down and unknown.
 */
public class ServerHealthPortlet extends AbstractDashboardPortlet {

    private final Label total = new Label();
    private final Label running = new Label();
    private final Label down = new Label();
    private final Label unknown = new Label();

    public ServerHealthPortlet(AbstractConsoleModule consoleModule, PortletDefinition portletDefinition,
                               PortletDefinitionType portletDefinitionType) {
        super(consoleModule, portletDefinition, portletDefinitionType);
    }

    @Override
    protected ContentPanel getRenderPanel() {
        ContentPanel panel = super.getRenderPanel();
        // With two columns, each leftColumnLabel and cellLabel pair makes one row, so rows from
        // appendExtraLabels must also come in pairs to stay aligned.
        TableLayout layout = new TableLayout(2);
        layout.setCellPadding(2);
        LayoutContainer c = new LayoutContainer(layout);
        c.add(WidgetHelper.leftColumnLabel("Servers:", "SERVER_HEALTH_PORTLET_LABEL_SERVERS_ID"));
        c.add(WidgetHelper.cellLabel(total, "SERVER_HEALTH_PORTLET_SERVERS_COUNT_ID"));
        c.add(WidgetHelper.leftColumnLabel("Running:", "SERVER_HEALTH_PORTLET_LABEL_RUNNING_ID"));
        c.add(WidgetHelper.cellLabel(running, "SERVER_HEALTH_PORTLET_RUNNING_COUNT_ID"));
        c.add(WidgetHelper.leftColumnLabel("Down:", "SERVER_HEALTH_PORTLET_LABEL_DOWN_ID"));
        c.add(WidgetHelper.cellLabel(down, "SERVER_HEALTH_PORTLET_DOWN_COUNT_ID"));
        c.add(WidgetHelper.leftColumnLabel("Unknown:", "SERVER_HEALTH_PORTLET_LABEL_UNKNOWN_ID"));
        c.add(WidgetHelper.cellLabel(unknown, "SERVER_HEALTH_PORTLET_UNKNOWN_COUNT_ID"));
        // Extra rows are added before the first refresh, so onReceivedServerHealthPortletInfo can
        // already fill them.
        appendExtraLabels(c);
        panel.add(c);
        // Starts the first load when the panel is built.
        doRefresh();
        return panel;
    }

    /**
     * Adds a product's rows (label, value) below the counts.
     */
    protected void appendExtraLabels(LayoutContainer container) {
    }

    @Override
    protected void doRefresh() {
        getConsoleModule().getDashboardService().getServerHealthPortletInfo(
            new AbstractCallback<ServerHealthPortletInfo>(this) {
                @Override
                public void onCallSuccess(ServerHealthPortletInfo info) {
                    // Index 0 counts running, 1 counts down and 2 counts everything else.
                    int[] counts = new int[3];
                    for (Object server : info.getServers().getData()) {
                        // Each item is cast to AbstractServer; any other item would throw a
                        // ClassCastException.
                        String status = ServerUIUtil.getStatusText((AbstractServer) server);
                        // Any status text other than ServerUIUtil.RUNNING or DOWN counts as
                        // unknown, so one running, one down and one other server give counts [1,
                        // 1, 1].
                        counts[status.equals(ServerUIUtil.RUNNING) ? 0 : status.equals(ServerUIUtil.DOWN) ? 1 : 2]++;
                    }
                    // The total is the list's size, so it always equals the sum of the three
                    // counts.
                    total.setText(String.valueOf(info.getServers().getData().size()));
                    running.setText(String.valueOf(counts[0]));
                    down.setText(String.valueOf(counts[1]));
                    unknown.setText(String.valueOf(counts[2]));
                    onReceivedServerHealthPortletInfo(info);
                }
            });
    }

    /**
     * Shows a product's figures of the info; called after the counts are shown.
     */
    protected void onReceivedServerHealthPortletInfo(ServerHealthPortletInfo info) {
    }
}
