/*
 * Adds the webapp status portlet type to the inherited portlet type registry.
 */
package com.garletia.tcat.client.portlet;

import com.garletia.console.client.dashboard.portlet.PortletDefinitionTypes;
import com.garletia.console.portlet.PortletDefinitionType;

public final class TcatPortletDefinitionTypes extends PortletDefinitionTypes {

    public static final PortletDefinitionType WEBAPP_STATUS = new PortletDefinitionType("WEBAPP_STATUS", "Webapp Status");

    /**
     * Registers on each construction, in addition to whatever the parent constructor registers.
     */
    public TcatPortletDefinitionTypes() {
        registerPortletDefinition(WEBAPP_STATUS);
    }
}
