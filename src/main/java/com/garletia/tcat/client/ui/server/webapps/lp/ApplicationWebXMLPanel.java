/*
 * Shows the deployment descriptor of one web application by handing the monitoring base class a
 * startup URL under app/ that names the context.
 */
package com.garletia.tcat.client.ui.server.webapps.lp;

import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.client.ui.server.monitoring.AbstractMonitoringPanel;
import com.garletia.tcat.client.ui.server.webapps.WebappContainerPanel;

public class ApplicationWebXMLPanel extends AbstractMonitoringPanel {

    public ApplicationWebXMLPanel(WebappContainerPanel container, ServerMenuPanel menuPanel, String serverId, String context) {
        super(container, menuPanel, serverId, context);
    }

    public String getStartupUrl() {
        // Context /shop maps to ../monitor/app/viewwebxml.htm?webapp=/shop.
        return "../monitor/app/viewwebxml.htm?webapp=" + context;
    }

    public String getName() {
        return "Deployment Descriptor";
    }

    public void doShowPage() {
        showPage(null);
    }

    /**
     * No refresh work is done here.
     */
    public void refresh() {

    }
}
