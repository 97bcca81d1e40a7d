package org.mule.galaxy.web.client.admin;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.web.client.PageInfo;
import org.mule.galaxy.web.client.PageManager;
import org.mule.galaxy.web.client.ui.NavMenuItem;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;

/**
 * The Administration tab: a "Manage" menu of links to the manage items that modules add, each
 * item's list or form shown in the main area.
 */
public class AdministrationPanel extends MenuPanel
{
    /**
     * Kept in menu order. Links are built from this list only on the first show, and pages only in
     * createTab, so later additions get neither.
     */
    private final List<NavMenuItem> items = new ArrayList<NavMenuItem>();

    public AdministrationPanel() {
        setId("adminTabBody");
    }

    public void addManageMenuItem(NavMenuItem item) {
        items.add(item);
    }

    /**
     * Inserts item at index in the menu (at the end when fewer items exist).
     */
    public void addManageMenuItem(NavMenuItem item, int index) {
        // Index must not be negative. A larger one appends, e.g. index 5 with 2 items inserts at
        // 2.
        items.add(Math.min(index, items.size()), item);
    }

    /**
     * Creates the Administration tab ("admin") when any manage item was added, with its pages: "admin"
     * shows the first item's list, each item's token its list and token/* its form.
     */
    public void createTab(PageManager pageManager) {
        // Without manage items there is no tab at all.
        if (items.isEmpty()) {
            return;
        }
        int tabIndex = pageManager.createTab("Administration", "admin", "Manage the console",
                                             "TAB_HEADER_ADMIN_ID");
        // "admin" and the first item's token show the same list widget.
        addPage(pageManager, "admin", tabIndex, items.get(0).getListPanel());
        for (NavMenuItem item : items) {
            addPage(pageManager, item.getToken(), tabIndex, item.getListPanel());
            addPage(pageManager, item.getToken() + "/*", tabIndex, item.getForm());
        }
    }

    /**
     * Every page of the tab returns this one panel; only the main widget differs per token.
     */
    private void addPage(PageManager pageManager, String token, int tabIndex, final Widget main) {
        pageManager.addPage(new PageInfo(token, tabIndex)
        {
            public Widget createInstance() {
                return AdministrationPanel.this;
            }

            public Widget getInstance() {
                // Swapped on each lookup, so the token last asked for decides what the shared
                // panel shows.
                setMain(main);
                return AdministrationPanel.this;
            }
        });
    }

    @Override
    protected void onFirstShow() {
        super.onFirstShow();
        ContentPanel menu = new ContentPanel();
        menu.setHeading("Manage");
        for (NavMenuItem item : items) {
            Hyperlink link = new Hyperlink(item.getTitle(), item.getToken());
            // The id follows the token, e.g. "ADMIN_MENU_users".
            link.getElement().setId("ADMIN_MENU_" + item.getToken());
            menu.add(link);
        }
        addMenuItem(menu);
    }
}
