package org.mule.galaxy.repository.client.item;

import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.web.client.Galaxy;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;

/**
 * Shows an artifact (e.g. an uploaded web application) and its versions.
 */
public class ArtifactPanel extends AbstractItemPanel {

    public ArtifactPanel(Galaxy galaxy, MenuPanel menuPanel, ItemInfo info, ItemPanel itemPanel) {
        // Not browsable, so version names are plain text rather than links to their own page.
        super(menuPanel, info, itemPanel, "Versions of " + info.getPath(), "Version", false);
    }
}
