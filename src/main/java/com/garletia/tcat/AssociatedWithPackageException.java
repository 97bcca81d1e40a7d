package com.garletia.tcat;

/**
 * Thrown when a server to unregister is still a target of a deployment.
 */
public class AssociatedWithPackageException extends Exception {

    /**
     * Carries no message, so getMessage() returns null and callers show their own text.
     */
    public AssociatedWithPackageException() {
    }
}
