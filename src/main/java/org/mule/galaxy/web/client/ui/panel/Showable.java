package org.mule.galaxy.web.client.ui.panel;

import java.util.List;

/**
 * A page that is told when it is shown, with the parameters of its history token, and when it is
 * left.
 */
public interface Showable {

    void showPage(List<String> params);

    /**
     * Subclasses stop work here, such as a refresh timer.
     */
    void hidePage();
}
