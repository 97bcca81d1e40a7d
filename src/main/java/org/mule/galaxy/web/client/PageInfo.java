package org.mule.galaxy.web.client;

import com.google.gwt.user.client.ui.Widget;

/**
 * A page registered under a history token, shown in the tab at tabIndex. A token ending in "/*"
 * takes the remaining token segments as parameters.
 */
public abstract class PageInfo
{
    private final String token;

    private final int tabIndex;

    private Widget instance;

    public PageInfo(String token, int tabIndex) {
        this.token = token;
        this.tabIndex = tabIndex;
    }

    /**
     * Creates the page's widget; called once, by the first getInstance.
     */
    public abstract Widget createInstance();

    /**
     * @return the widget to place in the page's tab.
     */
    public Widget getInstance() {
        // A null result is not cached, so createInstance runs again on the next call.
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }

    public int getTabIndex() {
        return tabIndex;
    }
}
