package org.mule.galaxy.web.rpc;

/**
 * Thrown by a service when the item to create exists already.
 */
public class ItemExistsException extends Exception {

    /**
     * GWT RPC needs a no-argument constructor to rebuild the exception on the client.
     */
    public ItemExistsException() {
    }
}
