package com.garletia.console.client.alert;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.Widget;

import org.mule.galaxy.web.client.PageInfo;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;

/**
 * Body of the Alerts tab: a menu with the alert pages beside the page shown; also the error panel
 * of the alert pages and editors.
 */
public class AlertMenuPanel extends MenuPanel {
    private final AlertModule alertModule;

    public AlertMenuPanel(AlertModule alertModule) {
        this.alertModule = alertModule;
        setId("alertsTabBody");
    }

    @Override
    protected void onFirstShow() {
        super.onFirstShow();
        ContentPanel menu = new ContentPanel();
        menu.setHeading("Alerts");
        // Built once, on first show. The link targets are the history tokens registered through
        // createPageInfo.
        menu.add(new Hyperlink("Alert Definitions", "alerts"));
        menu.add(new Hyperlink("New Alert", "alerts/new"));
        addMenuItem(menu);
    }

    /**
     * Registers a page of the Alerts tab: showing it puts the given widget in this panel.
     */
    public void createPageInfo(String token, final Widget page) {
        // All pages of the tab share this one panel, so the menu stays beside whichever page is
        // shown.
        final AlertMenuPanel menuPanel = this;
        alertModule.getGalaxy().getPageManager().addPage(new PageInfo(token, alertModule.getTabIndex()) {
            public Widget createInstance() {
                return null;
            }

            public Widget getInstance() {
                // Swaps the requested page into this panel on every request and returns the panel,
                // not the page.
                menuPanel.setMain(page);
                return menuPanel;
            }
        });
    }
}
