/*
 * Holds one environment variable as a mutable bean; the no-argument constructor and getter and
 * setter pairs let GWT RPC serialize it, and BeanModelTag lets GXT wrap it as model data for grids
 * and forms.
 */
package com.garletia.tcat;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * A name and value pair of a server's or profile's environment.
 */
public class EnvironmentVariable implements Serializable, BeanModelTag {
    private String name;
    private String value;

    public EnvironmentVariable() {
    }

    /**
     * Stores both values as given; either may be null.
     */
    public EnvironmentVariable(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
