/*
 * Serializable GXT bean for one filter mapping row, with the mapped filter's name and class side
 * by side so a row can show both.
 */
package com.garletia.tcat.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * A filter mapping of a web application, by URL pattern or servlet name.
 */
public class FilterMapping implements Serializable, BeanModelTag {
    /**
     * url and servletName are separate optional strings; nothing here requires that either one be
     * set.
     */
    private String url;
    private String servletName;
    private String filterName;
    /**
     * Dispatcher as free text; no set of allowed values is checked.
     */
    private String dispatcher;
    private String filterClass;

    public FilterMapping() {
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

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(String dispatcher) {
        this.dispatcher = dispatcher;
    }

    public String getFilterClass() {
        return filterClass;
    }

    public void setFilterClass(String filterClass) {
        this.filterClass = filterClass;
    }
}
