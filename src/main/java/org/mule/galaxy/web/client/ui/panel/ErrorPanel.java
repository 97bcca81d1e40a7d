package org.mule.galaxy.web.client.ui.panel;

/**
 * Something that can show error messages to the user: menu panels, forms and popups.
 */
public interface ErrorPanel {

    /**
     * Replaces the messages shown with this one.
     */
    void setMessage(String message);

    /**
     * Shows this message below the ones already shown.
     */
    void addMessage(String message);

    /**
     * Removes every message shown.
     */
    void clearErrorMessage();
}
