package com.garletia.console.client.alert.renderer;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;

/**
 * Editor of a LOG alert: the server or server group, a log file ("log.file") and the pattern
 * ("log.pattern") a new line of it must match.
 */
public class LogAlertTypeRenderer extends AbstractServerAlertTypeRenderer {

    public LogAlertTypeRenderer(AlertDefinition alert, AlertModule alertModule, AlertMenuPanel menuPanel) {
        super(alert, alertModule, menuPanel);
    }

    @Override
    public AlertDefinitionType defineAlertType() {
        return AlertDefinitionTypes.LOG;
    }

    @Override
    public String getHelpText() {
        return alertModule.getAlertConstants().alerts_Log_Tip();
    }

    @Override
    public void render(LayoutContainer panel) {
        super.render(panel);
        // Empty texts are only hints. Both fields are required, and they appear after the server
        // combos added by super.render.
        addField(panel, "log.file", "Log File").setEmptyText("catalina.out");
        addField(panel, "log.pattern", "Pattern").setEmptyText("SEVERE");
    }
}
