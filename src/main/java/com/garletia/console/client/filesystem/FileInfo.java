/*
 * Carries one file-system entry of a managed server over GWT RPC. The empty constructor serves
 * deserialization, and BeanModelTag lets GXT stores wrap it as a bean model. With no setters,
 * values are set only through the full constructor.
 */
package com.garletia.console.client.filesystem;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.Date;

/**
 * A file or folder of a server's file system; path is relative to the server's root folder and
 * uses "/".
 */
public class FileInfo implements Serializable, BeanModelTag {

    private String name;
    private String path;
    private boolean directory;
    private long size;
    private Date lastModified;

    public FileInfo() {
    }

    public FileInfo(String name, String path, boolean directory, long size, Date lastModified) {
        this.name = name;
        this.path = path;
        this.directory = directory;
        this.size = size;
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getSize() {
        return size;
    }

    public Date getLastModified() {
        return lastModified;
    }
}
