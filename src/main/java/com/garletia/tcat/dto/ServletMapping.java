/*
 * Serializable GXT bean for one row of a web application's URL mapping table, naming both the
 * servlet and its class so the row stands on its own.
 */
package com.garletia.tcat.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * A URL pattern of a web application and the servlet it maps to.
 */
public class ServletMapping implements Serializable, BeanModelTag {
    private String url;
    private String servletName;
    private String servletClass;
    /**
     * Lets a mapping row show whether the servlet is available without fetching a separate
     * ServletDetails.
     */
    private boolean available;

    public ServletMapping() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getServletName() {
        return servletName;
    }

    public void setServletName(String servletName) {
        this.servletName = servletName;
    }

    public String getServletClass() {
        return servletClass;
    }

    public void setServletClass(String servletClass) {
        this.servletClass = servletClass;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
