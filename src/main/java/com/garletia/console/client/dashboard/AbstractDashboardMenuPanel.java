package com.garletia.console.client.dashboard;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.garletia.console.ConsoleGalaxy;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;

import org.mule.galaxy.web.client.PageInfo;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;

/**
 * The body of the Dashboard tab, the page "dashboard": the quick start panel above the user's
 * portlets, and the portlet types to add in the menu column. A product supplies both panels.
 */
public abstract class AbstractDashboardMenuPanel extends MenuPanel {

    private final ConsoleGalaxy galaxy;
    private final int tabIndex;
    private DashboardPanel dashboardPanel;

    public AbstractDashboardMenuPanel(ConsoleGalaxy galaxy, int tabIndex) {
        this.galaxy = galaxy;
        this.tabIndex = tabIndex;
        setId("dashboardTabBody");
    }

    /**
     * Registers the dashboard page; its panels are made when it is first shown.
     */
    public void init() {
        galaxy.getPageManager().addPage(new PageInfo("dashboard", tabIndex) {
            public Widget createInstance() {
                LayoutContainer main = new LayoutContainer();
                main.add(getQuickstartPanel());
                // dashboardPanel is set only here, when the page is first created. showPage and
                // hidePage use it, so they expect the page to have been created first.
                dashboardPanel = getDashboardPanel();
                main.add(dashboardPanel);
                setMain(main);
                // The page shown is this menu panel, with main placed in its content area by
                // setMain.
                return AbstractDashboardMenuPanel.this;
            }
        });
    }

    protected abstract DashboardPanel getDashboardPanel();

    protected abstract AbstractQuickStartPanel getQuickstartPanel();

    public ConsoleGalaxy getGalaxy() {
        return galaxy;
    }

    @Override
    public void showPage(List<String> params) {
        super.showPage(params);
        dashboardPanel.showPage(params);
    }

    @Override
    public void hidePage() {
        super.hidePage();
        dashboardPanel.hidePage();
    }
}
