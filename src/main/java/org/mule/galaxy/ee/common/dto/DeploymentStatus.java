package org.mule.galaxy.ee.common.dto;

/**
 * Outcome of the last action on a deployment or deployment version.
 */
public enum DeploymentStatus {
    /**
     * The deployment list names IN_PROGRESS and FAILED directly, while for SUCCESSFUL it falls
     * back on the last action.
     */
    IN_PROGRESS, SUCCESSFUL, FAILED
}
