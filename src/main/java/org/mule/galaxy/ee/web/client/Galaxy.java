package org.mule.galaxy.ee.web.client;

import org.mule.galaxy.ee.web.rpc.LicenseInfo;

/**
 * The enterprise shell: adds the licence the server reports.
 */
public class Galaxy extends org.mule.galaxy.web.client.Galaxy
{
    /** The licence reported by the server; null until loaded. */
    protected LicenseInfo licenseInfo;

    public Galaxy() {
    }

    /**
     * @return the licence, or null before the shell has loaded it.
     */
    public LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    /**
     * @return whether a licence was loaded, so licence notices can be shown.
     */
    protected boolean isLicenseEnabled() {
        // Any loaded licence counts, trial or not; its contents are not checked.
        return licenseInfo != null;
    }
}
