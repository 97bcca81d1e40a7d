package org.mule.galaxy.ee.common.dto;

/**
 * Thrown when a server to register is already paired with another console.
 */
public class AlreadyPairedException extends Exception {

    /**
     * Carries no message, because the type alone tells the caller what went wrong.
     */
    public AlreadyPairedException() {
    }
}
