/*
 * Sessions view for one web application; its startup URL puts fixed query text before the webapp
 * parameter, which carries the context.
 */
package com.garletia.tcat.client.ui.server.webapps.lp;

import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.client.ui.server.monitoring.AbstractMonitoringPanel;
import com.garletia.tcat.client.ui.server.webapps.WebappContainerPanel;

public class ApplicationSessionPanel extends AbstractMonitoringPanel {

    public ApplicationSessionPanel(WebappContainerPanel container, ServerMenuPanel menuPanel, String serverId, String context) {
        super(container, menuPanel, serverId, context);
    }

    public String getStartupUrl() {
        // For context /shop the result is ../monitor/sessions.htm?amp;size=&webapp=/shop; only the
        // context part differs between instances.
        return "../monitor/sessions.htm?amp;size=&webapp=" + context;
    }

    public String getName() {
        return "Sessions";
    }

    public void doShowPage() {
        showPage(null);
    }

    public void refresh() {

    }
}
