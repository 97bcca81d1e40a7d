/*
 * Adds three required text fields and a fixed comparison combo to the server editor, and stores
 * all four values in the alert's properties map. The comparison combo is not added with addField,
 * so this class validates it and saves it itself.
 */
package com.garletia.console.client.alert.renderer;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;

/**
 * Editor of a JMX_ATTRIBUTE alert: the server or server group, an MBean ("jmx.objectName"), one of
 * its attributes ("jmx.attribute"), a comparison ("comparison.type") and a value ("jmx.threshold").
 */
public class JMXAttributeAlertTypeRenderer extends AbstractServerAlertTypeRenderer {
    /**
     * Kept as a field because the base validate and populateDTO only see fields registered with
     * addField.
     */
    private SimpleComboBox<String> comparison;

    public JMXAttributeAlertTypeRenderer(AlertDefinition alert, AlertModule alertModule, AlertMenuPanel menuPanel) {
        super(alert, alertModule, menuPanel);
    }

    @Override
    public AlertDefinitionType defineAlertType() {
        return AlertDefinitionTypes.JMX_ATTRIBUTE;
    }

    @Override
    public String getHelpText() {
        return alertModule.getAlertConstants().alerts_JmxAttribute_Tip();
    }

    @Override
    public void render(LayoutContainer panel) {
        super.render(panel);
        addField(panel, "jmx.objectName", "MBean").setEmptyText("java.lang:type=Memory");
        addField(panel, "jmx.attribute", "Attribute");
        comparison = new SimpleComboBox<String>();
        comparison.setFieldLabel("Comparison");
        comparison.setToolTip(alertModule.getAlertConstants().alerts_Comparison_Field());
        // TriggerAction.ALL lists every option when the trigger is clicked, and together with
        // forced selection and no typing, the value is limited to ">", "<" or "=".
        comparison.setTriggerAction(ComboBox.TriggerAction.ALL);
        comparison.setForceSelection(true);
        comparison.setEditable(false);
        // A blank comparison makes validate return false, which is why validate checks this combo
        // on its own.
        comparison.setAllowBlank(false);
        comparison.add(">");
        comparison.add("<");
        comparison.add("=");
        comparison.setSimpleValue(getProperty("comparison.type"));
        panel.add(comparison);
        addField(panel, "jmx.threshold", "Value")
            .setToolTip(alertModule.getAlertConstants().alerts_Threshold_Percentage_Field());
    }

    @Override
    public boolean validate() {
        boolean ok = super.validate();
        ok &= comparison.validate();
        return ok;
    }

    @Override
    public void populateDTO() {
        super.populateDTO();
        // This must follow super.populateDTO, which replaces the properties with a new map holding
        // only the text fields. For example, ">" is then added as "comparison.type" beside
        // jmx.objectName, jmx.attribute and jmx.threshold.
        alert.getProperties().put("comparison.type", comparison.getSimpleValue());
    }
}
