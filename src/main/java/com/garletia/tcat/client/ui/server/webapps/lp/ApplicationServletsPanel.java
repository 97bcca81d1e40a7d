/*
 * Servlet listing page for one web application, wired into the monitoring base class through its
 * startup URL, display name and a showPage(null) call.
 */
package com.garletia.tcat.client.ui.server.webapps.lp;

import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.client.ui.server.monitoring.AbstractMonitoringPanel;
import com.garletia.tcat.client.ui.server.webapps.WebappContainerPanel;

public class ApplicationServletsPanel extends AbstractMonitoringPanel {

    public ApplicationServletsPanel(WebappContainerPanel container, ServerMenuPanel menuPanel, String serverId, String context) {
        super(container, menuPanel, serverId, context);
    }

    public String getStartupUrl() {
        // A context of /shop produces ../monitor/servlets.htm?webapp=/shop.
        return "../monitor/servlets.htm?webapp=" + context;
    }

    public String getName() {
        return "Servlets";
    }

    public void doShowPage() {
        showPage(null);
    }

    /**
     * Left empty; this panel does no work on refresh.
     */
    public void refresh() {

    }
}
