/*
 * Points the monitoring base class at the context descriptor view of one web application, using a
 * startup URL keyed by its context.
 */
package com.garletia.tcat.client.ui.server.webapps.lp;

import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.client.ui.server.monitoring.AbstractMonitoringPanel;
import com.garletia.tcat.client.ui.server.webapps.WebappContainerPanel;

public class ApplicationContextPanel extends AbstractMonitoringPanel {

    public ApplicationContextPanel(WebappContainerPanel container, ServerMenuPanel menuPanel, String serverId, String context) {
        super(container, menuPanel, serverId, context);
    }

    public String getStartupUrl() {
        // With context /shop this yields ../monitor/adm/viewcontextxml.htm?webapp=/shop, the only
        // path in these panels under adm.
        return "../monitor/adm/viewcontextxml.htm?webapp=" + context;
    }

    public String getName() {
        return "Context descriptor";
    }

    public void doShowPage() {
        showPage(null);
    }

    public void refresh() {

    }
}
