/*
 * A webapp subpanel that forwards its arguments to AbstractWebappPanel, reports a null name, and
 * has empty doShowPage and refresh.
 */
package com.garletia.tcat.client.ui.server.webapps;

import com.garletia.tcat.client.ui.server.ServerMenuPanel;

public class WebappResourcePanel extends AbstractWebappPanel {

    public WebappResourcePanel(WebappContainerPanel container, ServerMenuPanel menuPanel, String serverId, String context) {
        super(container, menuPanel, serverId, context);
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void doShowPage() {
    }

    @Override
    public void refresh() {
    }

}
