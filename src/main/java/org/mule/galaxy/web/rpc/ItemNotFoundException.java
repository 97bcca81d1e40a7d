package org.mule.galaxy.web.rpc;

/**
 * Thrown by a service when the item asked for does not exist.
 */
public class ItemNotFoundException extends Exception {

    public ItemNotFoundException() {
    }
}
