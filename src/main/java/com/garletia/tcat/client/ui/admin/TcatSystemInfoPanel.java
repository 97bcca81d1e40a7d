/*
 * Reuses the shared system-information panel unchanged, handing the administration panel to its
 * constructor.
 */
package com.garletia.tcat.client.ui.admin;

import org.mule.galaxy.ee.common.panel.SystemInfoPanel;
import org.mule.galaxy.web.client.admin.AdministrationPanel;

public class TcatSystemInfoPanel extends SystemInfoPanel {

    public TcatSystemInfoPanel(AdministrationPanel adminPanel) {
        super(adminPanel);
    }
}
