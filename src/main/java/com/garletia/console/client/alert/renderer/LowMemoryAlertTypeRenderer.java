/*
 * Adds one required percentage field to the server editor. A regex limits it to whole numbers from
 * 1 to 100.
 */
package com.garletia.console.client.alert.renderer;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;

/**
 * Editor of a LOW_MEMORY alert: the server or server group and the used-heap percentage
 * ("memory.threshold", 1 to 100) above which it fires.
 */
public class LowMemoryAlertTypeRenderer extends AbstractServerAlertTypeRenderer {

    public LowMemoryAlertTypeRenderer(AlertDefinition alert, AlertModule alertModule, AlertMenuPanel menuPanel) {
        super(alert, alertModule, menuPanel);
    }

    @Override
    public AlertDefinitionType defineAlertType() {
        return AlertDefinitionTypes.LOW_MEMORY;
    }

    @Override
    public String getHelpText() {
        return alertModule.getAlertConstants().alerts_LowMemory_Tip();
    }

    @Override
    public void render(LayoutContainer panel) {
        super.render(panel);
        // addField makes the field required, so an empty value fails before the regex is checked.
        TextField<String> threshold = addField(panel, "memory.threshold", "Threshold (%)");
        threshold.setToolTip(alertModule.getAlertConstants().alerts_Threshold_Percentage_Field());
        // The whole value must match: "100", or a nonzero digit followed by at most one digit. For
        // example, "7" and "85" pass, while "0", "05" and "150" fail.
        threshold.setRegex("100|[1-9][0-9]?");
        threshold.getMessages().setRegexText("Enter a percentage from 1 to 100.");
    }
}
