/*
 * Serializable bean for one stack frame sent to the browser; BeanModelTag lets GXT bind it by
 * property name. SunThread holds one frame as its execution point, and ThreadStackResult holds a
 * list of frames.
 */
package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * One frame of a thread's stack; abbrExecutionPoint is the short form of displayExecutionPoint.
 */
public class ThreadStackElement implements Serializable, BeanModelTag {
    private String abbrExecutionPoint;
    private String displayExecutionPoint;
    private String fileName;
    /**
     * The line number is a primitive, so a frame whose line was never set reads 0, not null.
     */
    private int lineNumber;

    /**
     * Every string field starts null until its setter runs.
     */
    public ThreadStackElement() {
    }

    public String getAbbrExecutionPoint() {
        return abbrExecutionPoint;
    }

    public void setAbbrExecutionPoint(String abbrExecutionPoint) {
        this.abbrExecutionPoint = abbrExecutionPoint;
    }

    public String getDisplayExecutionPoint() {
        return displayExecutionPoint;
    }

    public void setDisplayExecutionPoint(String displayExecutionPoint) {
        this.displayExecutionPoint = displayExecutionPoint;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }
}
