/*
 * Shows the application attributes page for one web application by giving the monitoring base
 * class a startup URL that ends in this panel's context.
 */
package com.garletia.tcat.client.ui.server.webapps.lp;

import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.client.ui.server.monitoring.AbstractMonitoringPanel;
import com.garletia.tcat.client.ui.server.webapps.WebappContainerPanel;

public class ApplicationAttributePanel extends AbstractMonitoringPanel {

    public ApplicationAttributePanel(WebappContainerPanel container, ServerMenuPanel menuPanel, String serverId, String context) {
        super(container, menuPanel, serverId, context);
    }

    public String getStartupUrl() {
        // For context /shop the URL is ../monitor/appattributes.htm?webapp=/shop; the context is
        // appended as it is.
        return "../monitor/appattributes.htm?webapp=" + context;
    }

    public String getName() {
        return "Attributes";
    }

    public void doShowPage() {
        showPage(null);
    }

    public void refresh() {

    }
}
