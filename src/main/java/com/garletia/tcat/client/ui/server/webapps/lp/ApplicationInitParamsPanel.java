/*
 * Serves the init parameters view of one web application by building its startup URL from the
 * context and passing null to showPage when shown.
 */
package com.garletia.tcat.client.ui.server.webapps.lp;

import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.client.ui.server.monitoring.AbstractMonitoringPanel;
import com.garletia.tcat.client.ui.server.webapps.WebappContainerPanel;

public class ApplicationInitParamsPanel extends AbstractMonitoringPanel {

    public ApplicationInitParamsPanel(WebappContainerPanel container, ServerMenuPanel menuPanel, String serverId, String context) {
        super(container, menuPanel, serverId, context);
    }

    public String getStartupUrl() {
        // Example: context /shop gives ../monitor/appinitparams.htm?webapp=/shop, with the context
        // concatenated unchanged.
        return "../monitor/appinitparams.htm?webapp=" + context;
    }

    public String getName() {
        return "Parameters";
    }

    public void doShowPage() {
        showPage(null);
    }

    public void refresh() {

    }
}
