/*
 * Builds the URL_HEALTH alert editor on the general renderer rather than the server one. render
 * adds a URL field, checked by UrlValidator, after the base fields. populateDTO clears every
 * server and group reference after the base copy runs, so the saved alert names no server.
 */
package com.garletia.console.client.alert.renderer;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;

import org.mule.galaxy.web.client.ui.validator.UrlValidator;

/**
 * Editor of a URL_HEALTH alert: the URL ("url") that must answer with a success status. It needs
 * no server.
 */
public class UrlHealthAlertTypeRenderer extends AbstractAlertTypeRenderer {

    public UrlHealthAlertTypeRenderer(AlertDefinition alert, AlertModule alertModule, AlertMenuPanel menuPanel) {
        super(alert, alertModule, menuPanel);
    }

    @Override
    public AlertDefinitionType defineAlertType() {
        return AlertDefinitionTypes.URL_HEALTH;
    }

    @Override
    public String getHelpText() {
        return alertModule.getAlertConstants().alerts_UrlHealth_Tip();
    }

    @Override
    public void render(LayoutContainer panel) {
        super.render(panel);
        // The validator is set on the field returned by addField, so the URL check applies to this
        // field alone.
        addField(panel, "url", "URL").setValidator(new UrlValidator());
    }

    /**
     * A URL health alert watches no server.
     */
    @Override
    public void populateDTO() {
        // The nulls are written after super.populateDTO(), so any server or group that the base
        // step or earlier edits left in the definition is overwritten.
        super.populateDTO();
        alert.setServerId(null);
        alert.setServerName(null);
        alert.setGroupId(null);
        alert.setGroupName(null);
    }
}
