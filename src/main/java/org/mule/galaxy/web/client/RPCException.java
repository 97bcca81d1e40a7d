package org.mule.galaxy.web.client;

import java.io.Serializable;

/**
 * Failure of a remote call, reported to the client with its message.
 */
public class RPCException extends Exception implements Serializable
{
    /**
     * GWT RPC needs a no-argument constructor to rebuild the exception on the client.
     */
    public RPCException() {
    }

    public RPCException(String message) {
        super(message);
    }
}
