/*
 * Serializable GXT bean for one servlet's configuration and runtime counters. Every field is a
 * plain value set by whoever reads the servlet, and nothing here computes derived figures. The
 * object is a snapshot: its counters change only when a setter is called.
 */
package com.garletia.tcat.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.List;

/**
 * A servlet of a web application with its mappings and statistics; times are milliseconds and
 * loadOnStartup is -1 for none.
 */
public class ServletDetails implements Serializable, BeanModelTag {
    private String servletName;
    private String servletClass;
    private String applicationName;
    private String jspFile;
    private String runAs;
    /**
     * URL patterns, as strings, that map to this servlet.
     */
    private List<String> mappings;
    private boolean available;
    private boolean singleThreaded;
    /**
     * Servlet load-on-startup order: a non-negative value loads the servlet at startup, lower
     * numbers first.
     */
    private int loadOnStartup;
    /**
     * Number of servlet instances currently allocated.
     */
    private int allocationCount;
    /**
     * Upper limit on instances, reported alongside allocationCount.
     */
    private int maxInstances;
    /**
     * Request and error counts are running totals, so an error rate is errorCount / requestCount,
     * e.g. 5 errors over 200 requests is 2.5%; guard against a request count of zero.
     */
    private int requestCount;
    private int errorCount;
    /**
     * Time taken to load the servlet.
     */
    private long loadTime;
    /**
     * Total time spent serving requests; dividing by requestCount gives an average, e.g. 4000 ms
     * over 200 requests is 20 ms per request.
     */
    private long processingTime;
    /**
     * Shortest and longest single request times, reported beside the total in processingTime.
     */
    private long minTime;
    private long maxTime;

    public ServletDetails() {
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

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getJspFile() {
        return jspFile;
    }

    public void setJspFile(String jspFile) {
        this.jspFile = jspFile;
    }

    public String getRunAs() {
        return runAs;
    }

    public void setRunAs(String runAs) {
        this.runAs = runAs;
    }

    public List<String> getMappings() {
        return mappings;
    }

    public void setMappings(List<String> mappings) {
        this.mappings = mappings;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isSingleThreaded() {
        return singleThreaded;
    }

    public void setSingleThreaded(boolean singleThreaded) {
        this.singleThreaded = singleThreaded;
    }

    public int getLoadOnStartup() {
        return loadOnStartup;
    }

    public void setLoadOnStartup(int loadOnStartup) {
        this.loadOnStartup = loadOnStartup;
    }

    public int getAllocationCount() {
        return allocationCount;
    }

    public void setAllocationCount(int allocationCount) {
        this.allocationCount = allocationCount;
    }

    public int getMaxInstances() {
        return maxInstances;
    }

    public void setMaxInstances(int maxInstances) {
        this.maxInstances = maxInstances;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public void setRequestCount(int requestCount) {
        this.requestCount = requestCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    public long getProcessingTime() {
        return processingTime;
    }

    public void setProcessingTime(long processingTime) {
        this.processingTime = processingTime;
    }

    public long getMinTime() {
        return minTime;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }
}
