package com.garletia.console;

import java.io.Serializable;

/**
 * What the server tells the console about the application at start.
 */
public class ApplicationInfo implements Serializable
{
    private String productName;

    private String version;

    private int consoleInactivityTimeout;

    /**
     * GWT RPC needs the no-argument constructor to deserialize this class.
     */
    public ApplicationInfo() {
    }

    public ApplicationInfo(String productName, String version, int consoleInactivityTimeout) {
        this.productName = productName;
        this.version = version;
        this.consoleInactivityTimeout = consoleInactivityTimeout;
    }

    public String getProductName() {
        return productName;
    }

    public String getVersion() {
        return version;
    }

    /**
     * @return minutes without user input before the console logs out; 0 or less for never.
     */
    public int getConsoleInactivityTimeout() {
        return consoleInactivityTimeout;
    }
}
