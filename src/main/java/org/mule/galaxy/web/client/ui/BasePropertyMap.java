/*
 * Holds a name and value pair that is read-only after construction; being a BeanModelTag lets GXT
 * wrap it as a bean model, e.g. for grid columns.
 */
package org.mule.galaxy.web.client.ui;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * A name and its value, e.g. a system property.
 */
public class BasePropertyMap implements Serializable, BeanModelTag {

    private String name;
    private String value;

    /**
     * Needed for serialization; leaves both fields null.
     */
    public BasePropertyMap() {
    }

    public BasePropertyMap(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
