/*
 * Immutable value that bundles a menu title, a history token and the two widgets shown for it; the
 * administration panel reads these getters to build its links and register its pages.
 */
package org.mule.galaxy.web.client.ui;

import com.google.gwt.user.client.ui.Widget;

/**
 * An administration menu entry: its list page under token and its form under token/*.
 */
public class NavMenuItem
{
    private final String title;

    /**
     * Also forms the link's element id, ADMIN_MENU_ followed by the token.
     */
    private final String token;

    private final Widget listPanel;

    private final Widget form;

    public NavMenuItem(String title, String token, Widget listPanel, Widget form) {
        this.title = title;
        this.token = token;
        this.listPanel = listPanel;
        this.form = form;
    }

    public String getTitle() {
        return title;
    }

    public String getToken() {
        return token;
    }

    public Widget getListPanel() {
        return listPanel;
    }

    public Widget getForm() {
        return form;
    }
}
