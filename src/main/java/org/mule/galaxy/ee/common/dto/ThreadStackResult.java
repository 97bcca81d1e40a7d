/*
 * Serializable wrapper around one list of frames, so a whole stack can travel as a single result
 * object.
 */
package org.mule.galaxy.ee.common.dto;

import java.io.Serializable;
import java.util.List;

/**
 * The stack of one thread, top frame first.
 */
public class ThreadStackResult implements Serializable {
    /**
     * The list stays null until setThreadStack is called.
     */
    private List<ThreadStackElement> threadStack;

    public ThreadStackResult() {
    }

    public List<ThreadStackElement> getThreadStack() {
        return threadStack;
    }

    public void setThreadStack(List<ThreadStackElement> threadStack) {
        this.threadStack = threadStack;
    }
}
