package org.mule.galaxy.web.rpc;

import org.mule.galaxy.web.client.RPCException;

/**
 * Thrown by a service when the item asked for does not exist.
 */
public class ItemNotFoundException extends RPCException {

    /**
     * GWT RPC needs a no-argument constructor to rebuild the exception on the client.
     */
    public ItemNotFoundException() {
    }

    public ItemNotFoundException(String message) {
        super(message);
    }
}
