/*
 * Lists the JSPs of one web application through the monitoring base class, which gets a startup
 * URL under app/ built from the context.
 */
package com.garletia.tcat.client.ui.server.webapps.lp;

import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.client.ui.server.monitoring.AbstractMonitoringPanel;
import com.garletia.tcat.client.ui.server.webapps.WebappContainerPanel;

public class ApplicationJspPanel extends AbstractMonitoringPanel {

    public ApplicationJspPanel(WebappContainerPanel container, ServerMenuPanel menuPanel, String serverId, String context) {
        super(container, menuPanel, serverId, context);
    }

    public String getStartupUrl() {
        // Context /shop yields ../monitor/app/jsp.htm?webapp=/shop.
        return "../monitor/app/jsp.htm?webapp=" + context;
    }

    public String getName() {
        return "JSPs";
    }

    /**
     * Nothing beyond showPage(null) happens when the page is shown.
     */
    public void doShowPage() {
        showPage(null);
    }

    public void refresh() {

    }
}
