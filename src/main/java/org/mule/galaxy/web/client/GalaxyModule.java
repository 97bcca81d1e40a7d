package org.mule.galaxy.web.client;

/**
 * A part of the application (tabs, pages, administration items) that the shell starts once the
 * user's permissions are known.
 */
public interface GalaxyModule
{
    /**
     * Creates the module's tabs and pages in the given shell.
     */
    void initialize(Galaxy galaxy);
}
