/*
 * Serializable bean that describes one JVM thread on its way to the browser; BeanModelTag lets GXT
 * grids bind columns to its property names such as "id" and "state". Each private field is read
 * and written only through its own getter and setter, and no field depends on another.
 */
package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * A thread of a server's JVM; executionPoint is its top stack frame, null when it has none.
 */
public class SunThread implements Serializable, BeanModelTag {
    /**
     * CommonUIUtil.mergeThreads matches store rows to fresh threads by this value, so a thread
     * keeps its row, and its selection, across refreshes only while its id stays the same.
     */
    private long id;
    private String name;
    private String lockName;
    private String state;
    private boolean inNative;
    private boolean suspended;
    /**
     * Both counters are primitives, so a thread whose counts were never set reads 0 rather than
     * null.
     */
    private long waitedCount;
    private long blockedCount;
    private ThreadStackElement executionPoint;

    /**
     * Until the setters run, the numbers read 0, the flags false, and the strings and
     * executionPoint null.
     */
    public SunThread() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isInNative() {
        return inNative;
    }

    public void setInNative(boolean inNative) {
        this.inNative = inNative;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public long getWaitedCount() {
        return waitedCount;
    }

    public void setWaitedCount(long waitedCount) {
        this.waitedCount = waitedCount;
    }

    public long getBlockedCount() {
        return blockedCount;
    }

    public void setBlockedCount(long blockedCount) {
        this.blockedCount = blockedCount;
    }

    public ThreadStackElement getExecutionPoint() {
        return executionPoint;
    }

    public void setExecutionPoint(ThreadStackElement executionPoint) {
        this.executionPoint = executionPoint;
    }
}
