/*
 * Base for one page shown inside a server sub-panel container. It keeps the container, the menu
 * panel, the server id and the module taken from the menu panel, and each subclass supplies a
 * name, a show step and a refresh step.
 */
package com.garletia.tcat.client.ui.server;

import com.garletia.tcat.client.TcatModule;

import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;

public abstract class AbstractServerSubPanel extends PaddedContentPanel {
    protected TcatModule tcatModule;
    protected String serverId;
    protected ServerMenuPanel menuPanel;
    protected AbstractServerSubPanelContainer container;

    public AbstractServerSubPanel(AbstractServerSubPanelContainer container,
                                  ServerMenuPanel menuPanel,
                                  String serverId) {
        this.container = container;
        this.menuPanel = menuPanel;
        this.tcatModule = menuPanel.getTcatModule();
        this.serverId = serverId;
    }

    /**
     * Leaves all four fields null, so setPageButtons skips clearing until a container is assigned.
     */
    public AbstractServerSubPanel() {
    }

    public abstract String getName();

    public abstract void doShowPage();

    public abstract void refresh();

    public void setPageButtons() {
        if (null != container) {
            container.getPageButtonPanel().removeAll();
        }
    }
}
