/*
 * Asynchronous form of the file calls; each listing or file text arrives through the callback
 * instead of a return value.
 */
package com.garletia.console.client.filesystem;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

/**
 * Client-side twin of FileService.
 */
public interface FileServiceAsync {

    /**
     * The list comes back in the folder-first, by-name order FileService describes.
     */
    void listFiles(String serverId, String path, AsyncCallback<List<FileInfo>> callback);

    void readFile(String serverId, String path, AsyncCallback<String> callback);
}
