/*
 * A webapp sub-panel whose name is null and whose show and refresh steps do nothing; it only hands
 * its arguments to the base class.
 */
package com.garletia.tcat.client.ui.server.webapps;

import com.garletia.tcat.client.ui.server.ServerMenuPanel;

public class WebappJspPanel extends AbstractWebappPanel {

    public WebappJspPanel(WebappContainerPanel container, ServerMenuPanel menuPanel, String serverId, String context) {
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
