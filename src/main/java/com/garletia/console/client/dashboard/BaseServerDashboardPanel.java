package com.garletia.console.client.dashboard;

import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.dashboard.portlet.PortletDefinitionTypes;
import com.garletia.console.client.dashboard.portlet.ServerOverviewPortlet;
import com.garletia.console.portlet.PortletDefinition;
import com.google.gwt.user.client.ui.FlowPanel;

import org.mule.galaxy.ee.common.dto.AbstractServer;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.AbstractShowable;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;

/**
 * The Dashboard tab of a server page: a toolbar above the server's overview portlet. Both are
 * made anew on every show, so a product's toolbar and portlet can use its subclass's fields.
 */
public abstract class BaseServerDashboardPanel extends AbstractShowable {

    private final AbstractConsoleModule consoleModule;
    private final ErrorPanel errorPanel;
    private final FlowPanel panel = new FlowPanel();
    private AbstractServer server;
    private ServerOverviewPortlet overviewPortlet;

    public BaseServerDashboardPanel(AbstractConsoleModule consoleModule, AbstractServer server, ErrorPanel errorPanel) {
        this.consoleModule = consoleModule;
        this.server = server;
        this.errorPanel = errorPanel;
        initWidget(panel);
    }

    @Override
    public void doShowPage() {
        // Clearing first makes each show and each Refresh replace the toolbar and portlet instead
        // of adding a second set below.
        panel.clear();
        panel.add(createToolbar());
        PortletDefinition definition = new PortletDefinition(PortletDefinitionTypes.SERVER_OVERVIEW_STATUS_PORTLET.getId());
        // The definition is built on each show from the current server. After updateServerStatus,
        // the next show or Refresh uses the latest server's id.
        definition.setServerId(server.getId());
        // Products override createBaseServerOverviewPortlet to supply their own portlet. It gets
        // no dashboard panel, so it has no toolbar of its own.
        overviewPortlet = createBaseServerOverviewPortlet(consoleModule, definition);
        panel.add(overviewPortlet);
    }

    /**
     * @return the toolbar above the overview; this one has a Refresh button.
     */
    protected ToolBar createToolbar() {
        ToolbarButtonBar toolbar = new ToolbarButtonBar();
        toolbar.add(new FillToolItem());
        toolbar.add(new ToolbarButton("Refresh", new SelectionListener<ToolbarButtonEvent>() {
            public void componentSelected(ToolbarButtonEvent event) {
                // Refresh rebuilds the whole panel, toolbar included.
                doShowPage();
            }
        }));
        return toolbar;
    }

    /**
     * @return the overview portlet of the definition's server.
     */
    protected ServerOverviewPortlet createBaseServerOverviewPortlet(AbstractConsoleModule consoleModule,
                                                                    PortletDefinition portletDefinition) {
        return new ServerOverviewPortlet(consoleModule, portletDefinition,
                                         PortletDefinitionTypes.SERVER_OVERVIEW_STATUS_PORTLET, portletDefinition.getServerId());
    }

    /**
     * Shows the server's latest state, such as its health after a status check.
     */
    public void updateServerStatus(AbstractServer server) {
        this.server = server;
        // Before the first show there is no portlet. The server is still kept for when the page is
        // shown.
        if (overviewPortlet != null) {
            overviewPortlet.updateServer(server);
        }
    }

    protected AbstractServer getServer() {
        return server;
    }

    protected AbstractConsoleModule getConsoleModule() {
        return consoleModule;
    }

    protected ErrorPanel getErrorPanel() {
        return errorPanel;
    }
}
