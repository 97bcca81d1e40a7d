/*
 * Serializable GXT bean for one filter: its name, class and description, all mutable strings with
 * no validation.
 */
package com.garletia.tcat.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * A filter declared by a web application.
 */
public class FilterDetails implements Serializable, BeanModelTag {
    private String name;
    /**
     * Name of the filter's class; spelled clazz because class is a Java keyword.
     */
    private String clazz;
    private String desc;

    public FilterDetails() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
