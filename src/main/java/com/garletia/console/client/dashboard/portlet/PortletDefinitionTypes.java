/*
 * Keeps the list of portlet types in registration order. The constructor registers the three
 * built-in ones first, and a subclass calls registerPortletDefinition to append its own.
 */
package com.garletia.console.client.dashboard.portlet;

import com.garletia.console.portlet.PortletDefinitionType;

import java.util.ArrayList;
import java.util.List;

/**
 * The portlet types the dashboard offers: the console's own, and those a product registers in its
 * subclass.
 */
public class PortletDefinitionTypes {

    public static final PortletDefinitionType DEPLOYMENT_STATUS_PORTLET =
        new PortletDefinitionType("DEPLOYMENT_STATUS", "Deployment Status");

    public static final PortletDefinitionType GLOBAL_SERVER_HEALTH_PORTLET =
        new PortletDefinitionType("GLOBAL_SERVER_HEALTH", "Server Health");

    public static final PortletDefinitionType SERVER_OVERVIEW_STATUS_PORTLET =
        new PortletDefinitionType("SERVER_OVERVIEW_STATUS", "Server Overview");

    private final List<PortletDefinitionType> types = new ArrayList<PortletDefinitionType>();

    /**
     * Runs before any subclass constructor body, so the built-in types always come before a
     * product's.
     */
    public PortletDefinitionTypes() {
        registerPortletDefinition(GLOBAL_SERVER_HEALTH_PORTLET);
        registerPortletDefinition(SERVER_OVERVIEW_STATUS_PORTLET);
        registerPortletDefinition(DEPLOYMENT_STATUS_PORTLET);
    }

    protected void registerPortletDefinition(PortletDefinitionType type) {
        // Duplicates are not checked; registering a type twice lists it twice.
        types.add(type);
    }

    /**
     * @return the registered types in registration order.
     */
    public List<PortletDefinitionType> getTypes() {
        // The registry's own list, not a copy.
        return types;
    }
}
