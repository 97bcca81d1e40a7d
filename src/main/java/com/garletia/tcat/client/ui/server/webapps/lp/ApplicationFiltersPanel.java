/*
 * Filter listing page for one web application: the startup URL carries the context given at
 * construction, and the page has no refresh behavior of its own.
 */
package com.garletia.tcat.client.ui.server.webapps.lp;

import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.client.ui.server.monitoring.AbstractMonitoringPanel;
import com.garletia.tcat.client.ui.server.webapps.WebappContainerPanel;

public class ApplicationFiltersPanel extends AbstractMonitoringPanel {

    public ApplicationFiltersPanel(WebappContainerPanel container, ServerMenuPanel menuPanel, String serverId, String context) {
        super(container, menuPanel, serverId, context);
    }

    public String getStartupUrl() {
        return "../monitor/appfilters.htm?webapp=" + context;
    }

    public String getName() {
        return "Filters";
    }

    public void doShowPage() {
        showPage(null);
    }

    /**
     * Empty override, so refreshing does nothing in this panel.
     */
    public void refresh() {

    }
}
