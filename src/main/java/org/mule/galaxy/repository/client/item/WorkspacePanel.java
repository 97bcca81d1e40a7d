package org.mule.galaxy.repository.client.item;

import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.web.client.Galaxy;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;

/**
 * Shows a workspace (or the repository root): its workspaces and artifacts, each linking to its own page.
 */
public class WorkspacePanel extends AbstractItemPanel {

    public WorkspacePanel(Galaxy galaxy, MenuPanel menuPanel, ItemInfo info, ItemPanel itemPanel) {
        // The root path "/" is headed "Workspaces"; any other path becomes, for example,
        // "Workspace /Applications".
        super(menuPanel, info, itemPanel, "/".equals(info.getPath()) ? "Workspaces" : "Workspace " + info.getPath(),
              "Name", true);
    }
}
