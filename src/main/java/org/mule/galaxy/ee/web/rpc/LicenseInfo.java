package org.mule.galaxy.ee.web.rpc;

import java.io.Serializable;

/**
 * The licence in force as the server reports it.
 */
public class LicenseInfo implements Serializable
{
    private boolean trial;

    private int daysLeft;

    /**
     * Left empty so GWT RPC can build the object before filling its fields.
     */
    public LicenseInfo() {
    }

    public LicenseInfo(boolean trial, int daysLeft) {
        this.trial = trial;
        this.daysLeft = daysLeft;
    }

    public boolean isTrial() {
        return trial;
    }

    /**
     * @return the whole days until the licence expires, 0 once it has.
     */
    public int getDaysLeft() {
        return daysLeft;
    }
}
