/*
 * Keeps a fixed, ordered list of alert types: six shared console types from the renderer class,
 * then three webapp statistic types declared here, all added once in the static initializer.
 * getTypes hands out that list, and getType searches it by id.
 */
package com.garletia.tcat;

import com.garletia.console.alert.AlertDefinitionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The alert types of the Tcat console: the shared console types followed by the web application
 * statistic types.
 */
public class AlertDefinitionTypes {
    public static final AlertDefinitionType WEBAPP_AVERAGE_PROCESSING_TIME =
        new AlertDefinitionType("WEBAPP_AVERAGE_PROCESSING_TIME", "Webapp Average Processing Time");
    public static final AlertDefinitionType WEBAPP_AVERAGE_REQUESTS =
        new AlertDefinitionType("WEBAPP_AVERAGE_REQUESTS", "Webapp Average Requests");
    public static final AlertDefinitionType WEBAPP_ERROR_COUNT =
        new AlertDefinitionType("WEBAPP_ERROR_COUNT", "Webapp Error Count");

    /**
     * Declared after the three constants; static initializers run in textual order, so the
     * constants already exist when the block below adds them.
     */
    private static final List<AlertDefinitionType> TYPES = new ArrayList<AlertDefinitionType>();

    static {
        TYPES.add(com.garletia.console.client.alert.renderer.AlertDefinitionTypes.SERVER_DOWN);
        TYPES.add(com.garletia.console.client.alert.renderer.AlertDefinitionTypes.SERVER_UP);
        TYPES.add(com.garletia.console.client.alert.renderer.AlertDefinitionTypes.LOW_MEMORY);
        TYPES.add(com.garletia.console.client.alert.renderer.AlertDefinitionTypes.JMX_ATTRIBUTE);
        TYPES.add(com.garletia.console.client.alert.renderer.AlertDefinitionTypes.LOG);
        TYPES.add(com.garletia.console.client.alert.renderer.AlertDefinitionTypes.URL_HEALTH);
        TYPES.add(WEBAPP_AVERAGE_PROCESSING_TIME);
        TYPES.add(WEBAPP_AVERAGE_REQUESTS);
        TYPES.add(WEBAPP_ERROR_COUNT);
    }

    public static Collection<AlertDefinitionType> getTypes() {
        // Returns the backing list itself, so every caller shares one list in the order of the
        // static block.
        return TYPES;
    }

    /**
     * @return the type with the given id, or null when there is none
     */
    public static AlertDefinitionType getType(String typeId) {
        // A linear scan in list order; the first type whose id equals the argument is returned.
        for (AlertDefinitionType type : TYPES) {
            if (type.getId().equals(typeId)) {
                return type;
            }
        }
        return null;
    }
}
