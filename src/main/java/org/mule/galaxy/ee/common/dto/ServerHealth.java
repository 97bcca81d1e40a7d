package org.mule.galaxy.ee.common.dto;

import java.io.Serializable;

/**
 * Health of a server as last checked: "ok", "fail" or "Unknown".
 */
public class ServerHealth implements Serializable {
    /**
     * Held as plain text, so callers compare it against the exact strings, with "Unknown"
     * capitalized.
     */
    private String lastStatus;

    public String getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(String lastStatus) {
        this.lastStatus = lastStatus;
    }
}
