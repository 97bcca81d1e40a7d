package com.garletia.console.client.server.jmx;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * An MBean attribute as read: its name, Java type and value as text.
 */
public class JmxAttribute implements Serializable, BeanModelTag {

    private String name;
    private String type;
    private String value;

    /**
     * GWT RPC needs the no-argument constructor. BeanModelTag lets GXT read the getters as the
     * attribute grid's columns.
     */
    public JmxAttribute() {
    }

    public JmxAttribute(String name, String type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
