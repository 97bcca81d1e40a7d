package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.Style.LayoutRegion;
import com.extjs.gxt.ui.client.Style.Orientation;
import com.extjs.gxt.ui.client.Style.Scroll;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.RowData;
import com.extjs.gxt.ui.client.widget.layout.RowLayout;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;

/**
 * The body of a tab: a menu column on the left and, on the right, a message area above the main
 * page. The main page is set per history token and is told when it is shown and left. The last
 * menu item added fills the height left in the menu column.
 */
public class MenuPanel extends LayoutContainer implements ErrorPanel, Showable {

    /**
     * Vertical rows, so menu items stack; see addMenuItem for heights.
     */
    private final LayoutContainer menu = new LayoutContainer(new RowLayout(Orientation.VERTICAL));
    private final LayoutContainer mainArea = new LayoutContainer();
    private final FlowPanel messages = new FlowPanel();
    private Widget main;
    /**
     * Cleared in showPage after onFirstShow, so isFirstShow is still true while the menu is built.
     */
    private boolean firstShow = true;

    public MenuPanel() {
        setLayout(new BorderLayout());

        // The menu column is 220 pixels wide.
        BorderLayoutData menuData = new BorderLayoutData(LayoutRegion.WEST, 220);
        menuData.setMargins(new Margins(5, 5, 5, 5));
        add(menu, menuData);

        LayoutContainer right = new LayoutContainer();
        // Long pages scroll on the right while the menu stays in place.
        right.setScrollMode(Scroll.AUTO);
        right.add(messages);
        right.add(mainArea);
        BorderLayoutData rightData = new BorderLayoutData(LayoutRegion.CENTER);
        rightData.setMargins(new Margins(5, 5, 5, 0));
        add(right, rightData);
    }

    /**
     * Called before the first page is shown; subclasses build their menu here.
     */
    protected void onFirstShow() {
    }

    /**
     * True until the panel is first shown.
     */
    protected boolean isFirstShow() {
        return firstShow;
    }

    public void addMenuItem(ContentPanel item) {
        // Only the last item fills the remaining height. With items A then B, A shrinks to its own
        // height with a 5px gap below and B takes the rest.
        int count = menu.getItemCount();
        if (count > 0) {
            Component last = menu.getItem(count - 1);
            last.setLayoutData(new RowData(1, -1, new Margins(0, 0, 5, 0)));
        }
        menu.add(item, new RowData(1, 1));
        // Items added after rendering are laid out at once.
        if (menu.isRendered()) {
            menu.layout(true);
        }
    }

    /**
     * Puts widget in the main area, in place of the page shown there.
     */
    public void setMain(Widget widget) {
        // Showing the same widget again keeps it in place instead of removing and re-adding it.
        if (widget == main) {
            return;
        }
        main = widget;
        mainArea.removeAll();
        mainArea.add(widget);
        if (mainArea.isRendered()) {
            // Before rendering, the layout happens on render.
            mainArea.layout();
        }
    }

    /**
     * Clears the messages and shows the main page with the parameters of the history token.
     */
    public void showPage(List<String> params) {
        // The menu is built lazily, on the first showing of any page of the tab.
        if (firstShow) {
            onFirstShow();
            firstShow = false;
        }
        // Messages of the page left do not carry over.
        clearErrorMessage();
        // A main widget that is not Showable is shown as it stands, without a showPage call.
        if (main instanceof Showable) {
            ((Showable) main).showPage(params);
        }
    }

    public void hidePage() {
        if (main instanceof Showable) {
            ((Showable) main).hidePage();
        }
    }

    public void setMessage(String message) {
        clearErrorMessage();
        addMessage(message);
    }

    /**
     * Shows the widget as the only message, as it is.
     */
    public void setMessage(Widget message) {
        // The widget is not styled as an error, unlike String messages.
        clearErrorMessage();
        messages.add(message);
    }

    public void addMessage(String message) {
        Label label = new Label(message);
        label.setStyleName("error-panel");
        messages.add(label);
    }

    public void clearErrorMessage() {
        messages.clear();
    }
}
