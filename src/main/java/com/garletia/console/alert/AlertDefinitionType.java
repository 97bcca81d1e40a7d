package com.garletia.console.alert;

import java.io.Serializable;

/**
 * A kind of alert (server down, low memory, ...): an id stored in each alert definition and a
 * display name. Two types are equal when their ids are.
 */
public class AlertDefinitionType implements Serializable {
    private String id;
    private String name;

    public AlertDefinitionType() {
    }

    public AlertDefinitionType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // A type with a null id equals no type, so types need an id to be found in collections.
        return o instanceof AlertDefinitionType && id != null && id.equals(((AlertDefinitionType) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
