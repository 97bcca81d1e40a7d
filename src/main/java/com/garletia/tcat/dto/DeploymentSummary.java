/*
 * Serializable bean, tagged for GXT bean models, that pairs a deployment version with its
 * per-server deploy summaries.
 */
package com.garletia.tcat.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.List;

import org.mule.galaxy.ee.common.dto.DeploymentVersion;

public class DeploymentSummary implements Serializable, BeanModelTag {


    private DeploymentVersion deploymentVersion;
    /**
     * Read and written through getStatuses and setStatuses, which are not named after the field;
     * the setter keeps the given list itself.
     */
    private List<ServerDeploySummary> deploymentStatuses;

    public DeploymentVersion getDeploymentVersion() {
        return deploymentVersion;
    }

    public void setDeploymentVersion(final DeploymentVersion deploymentVersion) {
        this.deploymentVersion = deploymentVersion;
    }

    public List<ServerDeploySummary> getStatuses() {
        return deploymentStatuses;
    }

    public void setStatuses(List<ServerDeploySummary> statuses) {
        this.deploymentStatuses = statuses;
    }

}
