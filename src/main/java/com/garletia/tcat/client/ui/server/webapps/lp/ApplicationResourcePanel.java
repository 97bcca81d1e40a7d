/*
 * Resource view for one web application, reached through a startup URL that appends the context to
 * the resources page path; refresh is left empty.
 */
package com.garletia.tcat.client.ui.server.webapps.lp;

import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.client.ui.server.monitoring.AbstractMonitoringPanel;
import com.garletia.tcat.client.ui.server.webapps.WebappContainerPanel;

public class ApplicationResourcePanel extends AbstractMonitoringPanel {

    public ApplicationResourcePanel(WebappContainerPanel container, ServerMenuPanel menuPanel, String serverId, String context) {
        super(container, menuPanel, serverId, context);
    }

    public String getStartupUrl() {
        // For context /shop: ../monitor/resources.htm?webapp=/shop.
        return "../monitor/resources.htm?webapp=" + context;
    }

    public String getName() {
        return "Resources";
    }

    /**
     * Delegates straight to showPage with a null argument.
     */
    public void doShowPage() {
        showPage(null);
    }

    public void refresh() {

    }
}
