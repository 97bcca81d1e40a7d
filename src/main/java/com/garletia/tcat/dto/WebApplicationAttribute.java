/*
 * Serializable GXT bean for one servlet-context attribute row. The value is already turned into
 * text, so attributes of any type can be shown.
 */
package com.garletia.tcat.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * An attribute of a web application's servlet context; type is its class name and value its text.
 */
public class WebApplicationAttribute implements Serializable, BeanModelTag {
    /**
     * Numeric id, separate from the name; it is 0 until set.
     */
    private long id;
    private String name;
    private String type;
    /**
     * Text form of the attribute's value, not the object itself.
     */
    private String value;

    public WebApplicationAttribute() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
