/*
 * A serializable bean holding one snapshot of a server's runtime: server and directory strings,
 * the CPU count, memory sizes from the JVM and the host, swap sizes, start time, uptime, and maps
 * of system properties and environment variables. Every field is a plain get/set pair. Only the
 * two lookup methods do more than return a field: they read single entries from the maps and
 * return null if a map was never set.
 */
package org.mule.galaxy.ee.common.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * The JVM, Tomcat and operating system figures of a server. Sizes are bytes, times milliseconds.
 */
public class RuntimeInformation implements Serializable {
    private String serverInfo;
    private String workingDir;
    private String appBase;
    private String configBase;
    /**
     * Numeric fields are primitives, so a snapshot whose setter was never called reports 0 rather
     * than null; a 0 can mean either "unset" or a real zero.
     */
    private int cpuCount;
    private long totalMemory;
    private long freeMemory;
    private long maxMemory;
    private String osName;
    private String osVersion;
    private long startTime;
    private long uptime;
    private long totalPhysicalMemorySize;
    private long freePhysicalMemorySize;
    private long totalSwapSpaceSize;
    private long freeSwapSpaceSize;
    /**
     * Both maps stay null until they are set, and they may also be set to null explicitly.
     */
    private Map<String, String> systemProperties;
    private Map<String, String> environmentVariables;

    public RuntimeInformation() {
    }

    /**
     * Returns null both when no property map was set and when the name is missing, so a caller
     * cannot tell the two cases apart.
     */
    public String getSystemProperty(String name) {
        return systemProperties == null ? null : systemProperties.get(name);
    }

    /**
     * Same rule as getSystemProperty: a null map and a missing name both give null.
     */
    public String getEnvironmentVariable(String name) {
        return environmentVariables == null ? null : environmentVariables.get(name);
    }

    public String getServerInfo() {
        return serverInfo;
    }

    public void setServerInfo(String serverInfo) {
        this.serverInfo = serverInfo;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
    }

    public String getAppBase() {
        return appBase;
    }

    public void setAppBase(String appBase) {
        this.appBase = appBase;
    }

    public String getConfigBase() {
        return configBase;
    }

    public void setConfigBase(String configBase) {
        this.configBase = configBase;
    }

    public int getCpuCount() {
        return cpuCount;
    }

    public void setCpuCount(int cpuCount) {
        this.cpuCount = cpuCount;
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    public void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }

    public long getFreeMemory() {
        return freeMemory;
    }

    public void setFreeMemory(long freeMemory) {
        this.freeMemory = freeMemory;
    }

    public long getMaxMemory() {
        return maxMemory;
    }

    public void setMaxMemory(long maxMemory) {
        this.maxMemory = maxMemory;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getUptime() {
        return uptime;
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }

    public long getTotalPhysicalMemorySize() {
        return totalPhysicalMemorySize;
    }

    public void setTotalPhysicalMemorySize(long totalPhysicalMemorySize) {
        this.totalPhysicalMemorySize = totalPhysicalMemorySize;
    }

    public long getFreePhysicalMemorySize() {
        return freePhysicalMemorySize;
    }

    public void setFreePhysicalMemorySize(long freePhysicalMemorySize) {
        this.freePhysicalMemorySize = freePhysicalMemorySize;
    }

    public long getTotalSwapSpaceSize() {
        return totalSwapSpaceSize;
    }

    public void setTotalSwapSpaceSize(long totalSwapSpaceSize) {
        this.totalSwapSpaceSize = totalSwapSpaceSize;
    }

    public long getFreeSwapSpaceSize() {
        return freeSwapSpaceSize;
    }

    public void setFreeSwapSpaceSize(long freeSwapSpaceSize) {
        this.freeSwapSpaceSize = freeSwapSpaceSize;
    }

    /**
     * Returns the stored map itself, so changes made through it show up in this snapshot.
     */
    public Map<String, String> getSystemProperties() {
        return systemProperties;
    }

    /**
     * The given map is kept as it is, not copied; later changes made by the caller show up here
     * too.
     */
    public void setSystemProperties(Map<String, String> systemProperties) {
        this.systemProperties = systemProperties;
    }

    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(Map<String, String> environmentVariables) {
        this.environmentVariables = environmentVariables;
    }
}
