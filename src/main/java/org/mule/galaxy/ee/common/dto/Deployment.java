/*
 * A serializable bean for one deployment that the console lists, holding its current version, the
 * versions that have actions, and the status and last action of its latest run. All fields are
 * plain get/set pairs; getStatusText is the only derived value.
 */
package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.List;

/**
 * A named set of web applications deployed to servers and server groups; latest is its current
 * version.
 */
public class Deployment implements Serializable, BeanModelTag {
    private String id;
    private String name;
    private DeploymentVersion latest;
    private DeploymentStatus status;
    private String lastAction;
    private boolean reconciled;
    private List<DeploymentVersion> versionsWithActions;

    public Deployment() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DeploymentVersion getLatest() {
        return latest;
    }

    public void setLatest(DeploymentVersion latest) {
        this.latest = latest;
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

    public boolean isReconciled() {
        return reconciled;
    }

    public void setReconciled(boolean reconciled) {
        this.reconciled = reconciled;
    }

    public List<DeploymentVersion> getVersionsWithActions() {
        return versionsWithActions;
    }

    public void setVersionsWithActions(List<DeploymentVersion> versionsWithActions) {
        this.versionsWithActions = versionsWithActions;
    }

    /**
     * The status as the deployment list shows and searches it: Deployed, Undeployed, In Progress
     * or Failed.
     */
    public String getStatusText() {
        // Status is checked first: IN_PROGRESS or FAILED wins whatever the last action is.
        if (status == DeploymentStatus.IN_PROGRESS) {
            return "In Progress";
        } else if (status == DeploymentStatus.FAILED) {
            return "Failed";
        }
        // For SUCCESSFUL or a null status, the last action decides. Example: lastAction "UNDEPLOY"
        // gives "Undeployed", and so does null; any other action gives "Deployed". The match is
        // case-sensitive, so "undeploy" counts as deployed.
        return lastAction == null || "UNDEPLOY".equals(lastAction) ? "Undeployed" : "Deployed";
    }
}
