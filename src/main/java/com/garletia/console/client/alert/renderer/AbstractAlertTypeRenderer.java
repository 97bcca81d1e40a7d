package com.garletia.console.client.alert.renderer;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.galaxy.web.client.ui.field.RequiredTextField;

/**
 * Editor of the type-specific part of an alert: render adds its fields to the form, validate
 * checks them and populateDTO copies them into the alert's type and properties.
 */
public abstract class AbstractAlertTypeRenderer {
    protected AlertDefinition alert;
    protected AlertModule alertModule;
    protected AlertMenuPanel menuPanel;
    /** Text fields added with addField, by the property they edit. */
    private final Map<String, TextField<String>> fields = new LinkedHashMap<String, TextField<String>>();

    public AbstractAlertTypeRenderer(AlertDefinition alert, AlertModule alertModule, AlertMenuPanel menuPanel) {
        this.alert = alert;
        this.alertModule = alertModule;
        this.menuPanel = menuPanel;
    }

    public abstract AlertDefinitionType defineAlertType();

    public abstract String getHelpText();

    /**
     * Adds this type's fields to the panel, which has a FormLayout.
     */
    public void render(LayoutContainer panel) {
        // Drops fields from an earlier render so validate and populateDTO see only the current
        // ones. Subclasses call super.render first.
        fields.clear();
    }

    /**
     * Adds a required text field for the given property, showing the alert's current value.
     */
    protected TextField<String> addField(LayoutContainer panel, String property, String label) {
        TextField<String> field = new RequiredTextField();
        field.setFieldLabel(label);
        // Null when the alert has no properties or lacks this one.
        field.setValue(getProperty(property));
        fields.put(property, field);
        panel.add(field);
        return field;
    }

    protected String getProperty(String property) {
        return alert.getProperties() != null ? alert.getProperties().get(property) : null;
    }

    public boolean validate() {
        boolean ok = true;
        for (TextField<String> field : fields.values()) {
            // &= rather than && so every field is validated and marked, not only up to the first
            // failure.
            ok &= field.validate();
        }
        return ok;
    }

    /**
     * Sets the alert's type and replaces its properties with the values of this type's fields.
     */
    public void populateDTO() {
        // A new map, so properties with no field are dropped. Subclasses that store extra
        // properties must add them after calling super.populateDTO.
        Map<String, String> properties = new HashMap<String, String>();
        for (Map.Entry<String, TextField<String>> entry : fields.entrySet()) {
            properties.put(entry.getKey(), entry.getValue().getValue());
        }
        alert.setProperties(properties);
        // Stores the type's id, which the factory's getType later resolves.
        alert.setType(defineAlertType().getId());
    }
}
