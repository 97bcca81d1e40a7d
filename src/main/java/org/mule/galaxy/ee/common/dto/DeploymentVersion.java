/*
 * A serializable bean for one saved version of a deployment, holding its date, status, last
 * action, application refs and target server ids and names. Its lists can be set whole, and
 * applications can also be added one at a time through addApplication.
 */
package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.garletia.tcat.dto.ApplicationRef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One saved version of a deployment: its applications, its target servers and the outcome of its
 * last action.
 */
public class DeploymentVersion implements Serializable, BeanModelTag {
    private String id;
    private Date date;
    private DeploymentStatus status;
    private String lastAction;
    /**
     * Null until setApplications or addApplication is called, so readers must allow for a null
     * list.
     */
    private List<ApplicationRef> applications;
    private List<String> serverIds;
    private List<String> serverNames;

    public DeploymentVersion() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public DeploymentStatus getStatus() {
        return status;
    }

    public void setStatus(DeploymentStatus status) {
        this.status = status;
    }

    public String getLastAction() {
        return lastAction;
    }

    public void setLastAction(String lastAction) {
        this.lastAction = lastAction;
    }

    public List<ApplicationRef> getApplications() {
        return applications;
    }

    /**
     * The given list is stored as it is, so a later addApplication adds to the caller's own list
     * object.
     */
    public void setApplications(List<ApplicationRef> applications) {
        this.applications = applications;
    }

    public List<String> getServerIds() {
        return serverIds;
    }

    public void setServerIds(List<String> serverIds) {
        this.serverIds = serverIds;
    }

    public List<String> getServerNames() {
        return serverNames;
    }

    public void setServerNames(List<String> serverNames) {
        this.serverNames = serverNames;
    }

    /**
     * The list is created on the first add, so this works on a fresh instance; a null application
     * is added like any other element.
     */
    public void addApplication(ApplicationRef application) {
        if (applications == null) {
            applications = new ArrayList<ApplicationRef>();
        }
        applications.add(application);
    }
}
