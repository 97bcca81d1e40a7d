package org.mule.galaxy.web.client;

import java.util.HashSet;
import java.util.Set;

import org.mule.galaxy.web.client.admin.AdministrationPanel;

/**
 * The application shell: its pages and tabs, the administration panel and the user's global
 * permissions. Modules add their tabs and pages in GalaxyModule.initialize.
 */
public class Galaxy
{
    /**
     * One page manager for the shell's lifetime; modules register tabs and pages on it during
     * initialize.
     */
    private final PageManager pageManager = new PageManager();

    private final AdministrationPanel administrationPanel = new AdministrationPanel();

    /** The user's global permissions, as loaded from the server. */
    protected Set<String> permissions = new HashSet<String>();

    public Galaxy() {
    }

    public boolean hasPermission(String permission) {
        // An exact, case-sensitive match. Returns false for everything until permissions are
        // loaded, since the set starts empty.
        return permissions.contains(permission);
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public AdministrationPanel getAdministrationPanel() {
        return administrationPanel;
    }

    /**
     * Sets the page shown when the URL has no token.
     */
    public void setFirstPage(String token) {
        pageManager.setFirstPage(token);
    }

    /**
     * Goes to the page of token and shows message there as an error.
     */
    public void setMessageAndGoto(String token, String message) {
        // If token is already current, the page is shown again so the message still appears.
        pageManager.gotoWithMessage(token, message, false);
    }

    /**
     * Goes to the page of token and shows message there as information.
     */
    public void setInfoMessageAndGoto(String token, String message) {
        pageManager.gotoWithMessage(token, message, true);
    }
}
