package com.garletia.console.portlet;

import java.io.Serializable;

/**
 * A kind of dashboard portlet: its id, stored in PortletDefinition.getType(), and its display name.
 */
public class PortletDefinitionType implements Serializable {

    private String id;
    private String name;

    /**
     * Only for GWT RPC, which fills the fields itself; the class has no setters.
     */
    public PortletDefinitionType() {
    }

    public PortletDefinitionType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
