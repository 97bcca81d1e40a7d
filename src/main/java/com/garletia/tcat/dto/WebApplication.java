/*
 * Serializable GXT bean for a deployed web application. It records where the application lives
 * (context, host, engine, docBase), what it declares, the deployments that delivered it and its
 * runtime counters. Every field is a plain value or list set by the code that builds it. Nothing
 * here derives, checks or updates one field from another, so a maintainer filling it must keep
 * related figures consistent.
 */
package com.garletia.tcat.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.List;

import org.mule.galaxy.ee.common.dto.Deployment;

/**
 * A web application on a server, with the deployments that put it there and its statistics.
 * Times are milliseconds.
 */
public class WebApplication implements Serializable, BeanModelTag {
    /**
     * name identifies the application; displayName is a separate descriptive label and can be null
     * independently.
     */
    private String name;
    private String displayName;
    /**
     * Context path on the host; with host and engine it locates the application inside a server.
     */
    private String context;
    private String host;
    private String engine;
    private boolean available;
    /**
     * Deployments that put this application on the server, held by reference; the list can have
     * more than one entry.
     */
    private List<Deployment> deployments;
    /**
     * Document base: the directory or archive the application is served from.
     */
    private String docBase;
    private String servletVersion;
    private String description;
    /**
     * distributable and serializable are independent flags; setting one does not change the other.
     */
    private boolean distributable;
    private boolean serializable;
    /**
     * Number of servlets the application declares; the per-servlet data lives in ServletDetails,
     * not here.
     */
    private int servletCount;
    /**
     * Session timeout as an int, unlike the long millisecond fields below.
     */
    private int sessionTimeout;
    /**
     * Active sessions when this object was filled; it is not updated afterwards.
     */
    private int sessionCount;
    private int sessionAttributeCount;
    private int contextAttributeCount;
    /**
     * Running totals of requests and errors; an error rate is errorCount / requestCount, e.g. 3 of
     * 150 is 2%, and a request count of zero needs a guard.
     */
    private int requestCount;
    private int errorCount;
    /**
     * Total processing time over all requests, in the same unit as minTime, maxTime and avgTime.
     */
    private long processingTime;
    private long minTime;
    private long maxTime;
    /**
     * Average request time as supplied, not computed here. For example, with 150 requests and a
     * processingTime of 3000 ms, a consistent value is 20 ms, but nothing keeps the two fields in
     * step.
     */
    private long avgTime;

    public WebApplication() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getEngine() {
        return engine;
    }

    public void setEngine(String engine) {
        this.engine = engine;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public List<Deployment> getDeployments() {
        return deployments;
    }

    public void setDeployments(List<Deployment> deployments) {
        this.deployments = deployments;
    }

    public String getDocBase() {
        return docBase;
    }

    public void setDocBase(String docBase) {
        this.docBase = docBase;
    }

    public String getServletVersion() {
        return servletVersion;
    }

    public void setServletVersion(String servletVersion) {
        this.servletVersion = servletVersion;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDistributable() {
        return distributable;
    }

    public void setDistributable(boolean distributable) {
        this.distributable = distributable;
    }

    public boolean isSerializable() {
        return serializable;
    }

    public void setSerializable(boolean serializable) {
        this.serializable = serializable;
    }

    public int getServletCount() {
        return servletCount;
    }

    public void setServletCount(int servletCount) {
        this.servletCount = servletCount;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public int getSessionAttributeCount() {
        return sessionAttributeCount;
    }

    public void setSessionAttributeCount(int sessionAttributeCount) {
        this.sessionAttributeCount = sessionAttributeCount;
    }

    public int getContextAttributeCount() {
        return contextAttributeCount;
    }

    public void setContextAttributeCount(int contextAttributeCount) {
        this.contextAttributeCount = contextAttributeCount;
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

    public long getAvgTime() {
        return avgTime;
    }

    public void setAvgTime(long avgTime) {
        this.avgTime = avgTime;
    }
}
