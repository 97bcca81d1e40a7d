package com.garletia.console.client.filesystem;

import com.google.gwt.user.client.rpc.RemoteService;

import java.util.List;

import org.mule.galaxy.web.client.RPCException;

/**
 * Reads the files of a managed server, below the server's root folder.
 */
public interface FileService extends RemoteService {

    /**
     * @return the folder's entries, folders first, each group by name; "" is the root folder.
     */
    List<FileInfo> listFiles(String serverId, String path) throws RPCException;

    /**
     * @return the file's text; a long file is cut after its first 64 KB.
     */
    String readFile(String serverId, String path) throws RPCException;
}
