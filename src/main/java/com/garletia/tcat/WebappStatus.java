/*
 * Carries one application's summary for one deployment as a serializable GXT bean. Each counter is
 * a plain int set by whoever builds the status, and nothing here totals or checks them.
 */
package com.garletia.tcat;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * A web application of a deployment across the deployment's servers: how many run it started,
 * stopped or down (started is -1 while unknown) and their sessions in total.
 */
public class WebappStatus implements Serializable, BeanModelTag {
    private String name;
    private String deploymentId;
    private String deploymentName;
    /**
     * Because this may hold -1, check for a negative value before adding it to other counts or
     * showing it as a number.
     */
    private int started;
    private int stopped;
    private int down;
    /**
     * One total for the deployment, not a per-server figure.
     */
    private int sessions;

    public WebappStatus() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public void setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    public String getDeploymentName() {
        return deploymentName;
    }

    public void setDeploymentName(String deploymentName) {
        this.deploymentName = deploymentName;
    }

    public int getStarted() {
        return started;
    }

    public void setStarted(int started) {
        this.started = started;
    }

    public int getStopped() {
        return stopped;
    }

    public void setStopped(int stopped) {
        this.stopped = stopped;
    }

    public int getDown() {
        return down;
    }

    public void setDown(int down) {
        this.down = down;
    }

    public int getSessions() {
        return sessions;
    }

    public void setSessions(int sessions) {
        this.sessions = sessions;
    }
}
