package com.garletia.console.client.server;

import org.mule.galaxy.ee.common.dto.AbstractServer;
import org.mule.galaxy.ee.common.dto.Deployment;

/**
 * Renders the status of servers and deployments for grid cells.
 */
public class ServerUIUtil {

    public static final String RUNNING = "Running";
    public static final String DOWN = "Down";
    public static final String UNKNOWN = "Unknown";

    /**
     * @return RUNNING when the last health check was "ok", DOWN when it was "fail", else UNKNOWN.
     */
    public static String getStatusText(AbstractServer server) {
        // A server with no health data is UNKNOWN, as is any status other than "ok" or "fail".
        String status = server.getHealth() == null ? null : server.getHealth().getLastStatus();
        return "ok".equals(status) ? RUNNING : "fail".equals(status) ? DOWN : UNKNOWN;
    }

    /**
     * @return a dot, green for a running server, red for a down one and grey otherwise, with the
     *         status as tool tip.
     */
    public static Object renderServerStatus(AbstractServer server) {
        String status = getStatusText(server);
        // The colour is picked by comparing against the status constants, so the labels and
        // colours stay in step.
        String color = status.equals(RUNNING) ? "#3a3" : status.equals(DOWN) ? "#c30" : "#999";
        return "<span class='server-status' qtip='" + status + "' title='" + status + "' style='color:" + color
               + "'>&#9679;</span>";
    }

    /**
     * @return a green tick when the servers hold what the deployment says, else an orange mark,
     *         with the meaning as tool tip.
     */
    public static Object renderReconciliationStatus(Deployment deployment) {
        String tip = deployment.isReconciled() ? "Reconciled: the servers hold this deployment"
            : "Not reconciled: the servers differ from this deployment";
        // qtip feeds GXT's quick tip and title the browser's tool tip, both with the same text. A
        // reconciled deployment gets a green check; otherwise an orange "!".
        return "<span class='reconciliation-status' qtip='" + tip + "' title='" + tip + "' style='color:"
               + (deployment.isReconciled() ? "#3a3'>&#10003;" : "#e80'>!") + "</span>";
    }
}
