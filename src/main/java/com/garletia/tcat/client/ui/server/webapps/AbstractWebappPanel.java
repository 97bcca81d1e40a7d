/*
 * Base class for the panels shown inside one webapp's view. It adds the webapp context path to the
 * server sub-panel state, and the subclasses here pass that path to their service calls.
 */
package com.garletia.tcat.client.ui.server.webapps;

import com.garletia.tcat.client.ui.server.AbstractServerSubPanel;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;

public abstract class AbstractWebappPanel extends AbstractServerSubPanel {
    protected String context;

    public AbstractWebappPanel(WebappContainerPanel container, ServerMenuPanel menuPanel, String serverId, String context) {
        super(container, menuPanel, serverId);
        this.context = context;
    }

    protected AbstractWebappPanel() {
    }

}
