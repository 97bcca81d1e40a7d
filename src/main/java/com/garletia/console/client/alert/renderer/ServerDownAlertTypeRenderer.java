/*
 * Sets up the editor for SERVER_DOWN alerts by supplying only its alert type and help text. Its
 * fields, and how they fill the alert, come from the server-based superclass that receives the
 * constructor arguments unchanged.
 */
package com.garletia.console.client.alert.renderer;

import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;

/**
 * Editor of a SERVER_DOWN alert: only the server or server group to watch.
 */
public class ServerDownAlertTypeRenderer extends AbstractServerAlertTypeRenderer {

    public ServerDownAlertTypeRenderer(AlertDefinition alert, AlertModule alertModule, AlertMenuPanel menuPanel) {
        super(alert, alertModule, menuPanel);
    }

    @Override
    public AlertDefinitionType defineAlertType() {
        // Chooses the alert type this editor stands for.
        return AlertDefinitionTypes.SERVER_DOWN;
    }

    @Override
    public String getHelpText() {
        // The tooltip text is read from the module's alert constants on each call.
        return alertModule.getAlertConstants().alerts_ServerDown_Tip();
    }
}
