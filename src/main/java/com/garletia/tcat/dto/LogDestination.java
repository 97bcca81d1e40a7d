package com.garletia.tcat.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * A log file of a server: shortFileName names it for downloads and tailing, longFileName is its
 * full path. size is in bytes, lastModified in milliseconds since the epoch.
 */
public class LogDestination implements Serializable, BeanModelTag {
    private String logClass;
    private String shortFileName;
    private String longFileName;
    /**
     * A long, so files past 2 GB fit; 3 GB is 3221225472.
     */
    private long size;
    /**
     * Left unset it is 0, which reads as the start of 1970 when shown as a date.
     */
    private long lastModified;
    private String type;

    public LogDestination() {
    }

    public String getLogClass() {
        return logClass;
    }

    public void setLogClass(String logClass) {
        this.logClass = logClass;
    }

    public String getShortFileName() {
        return shortFileName;
    }

    public void setShortFileName(String shortFileName) {
        this.shortFileName = shortFileName;
    }

    public String getLongFileName() {
        return longFileName;
    }

    public void setLongFileName(String longFileName) {
        this.longFileName = longFileName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
