package com.garletia.console.client.alert;

import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.alert.renderer.AbstractAlertTypeRenderer;

import java.util.Collection;

/**
 * Supplies the alert types an application offers and the editor for each of them.
 */
public interface AlertTypeRendererFactory {

    /**
     * @return the editor for the type with the given id, bound to the given alert
     */
    AbstractAlertTypeRenderer createRenderer(String type, AlertDefinition alert, AlertMenuPanel menuPanel);

    /**
     * May find no type for the id; the list page then shows the raw id.
     */
    AlertDefinitionType getType(String typeId);

    /**
     * The types the form offers for a new alert.
     */
    Collection<AlertDefinitionType> getTypes();
}
