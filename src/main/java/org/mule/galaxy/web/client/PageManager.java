package org.mule.galaxy.web.client;

import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.TabPanelEvent;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;
import org.mule.galaxy.web.client.ui.panel.Showable;

/**
 * Owns the main tabs and shows the page of the current history token. A token goes to the page
 * registered under it, else to "&lt;first segment&gt;/*" with the other segments as parameters; an
 * unknown or empty token shows the first page.
 */
public class PageManager implements ValueChangeHandler<String>
{
    private final TabPanel tabPanel = new TabPanel();

    /** The token each tab goes to when clicked, by tab index. */
    private final List<String> tabTokens = new ArrayList<String>();

    private final Map<String, PageInfo> pages = new HashMap<String, PageInfo>();

    private String firstPage = "";

    private boolean started;

    private PageInfo currentPage;

    private Widget currentWidget;

    /** Message for the next page shown, and whether it is informational rather than an error. */
    private String message;

    private boolean infoMessage;

    public PageManager() {
        tabPanel.setId("MAIN_TAB_PANEL_ID");
        tabPanel.addListener(Events.Select, new Listener<TabPanelEvent>()
        {
            public void handleEvent(TabPanelEvent event) {
                // Selections made by showPage find the current page already in the tab.
                int index = tabPanel.indexOf(event.getItem());
                // Only clicks made after start, on a tab other than the current page's, push that
                // tab's token. A selection made by show finds its page already there, so no
                // history loop forms.
                if (started && (currentPage == null || currentPage.getTabIndex() != index)) {
                    History.newItem(tabTokens.get(index));
                }
            }
        });
        // Tokens that change before start are ignored; start then shows the current one.
        History.addValueChangeHandler(this);
    }

    /**
     * Appends a tab that goes to token when clicked; id is given to the tab's header.
     * 
     * @return the index of the new tab.
     */
    public int createTab(String label, String token, String toolTip, String id) {
        TabItem item = new TabItem(label);
        item.getHeader().setId(id);
        if (toolTip != null) {
            item.getHeader().setToolTip(toolTip);
        }
        item.setLayout(new FitLayout());
        tabPanel.add(item);
        tabTokens.add(token);
        // The tab and its token are appended together, so the returned index addresses both.
        return tabTokens.size() - 1;
    }

    public void addPage(PageInfo page) {
        // A second page with the same token replaces the first.
        pages.put(page.getToken(), page);
    }

    public TabPanel getTabPanel() {
        return tabPanel;
    }

    public void setFirstPage(String token) {
        firstPage = token;
    }

    /**
     * Shows the page of the current token; called once every module has added its pages.
     */
    public void start() {
        started = true;
        History.fireCurrentHistoryState();
    }

    /**
     * Goes to token and shows message on the page there; the current token is shown again.
     */
    public void gotoWithMessage(String token, String message, boolean info) {
        this.message = message;
        this.infoMessage = info;
        // History.newItem with the current token fires no change, so the current state is fired
        // again to show the message.
        if (token.equals(History.getToken())) {
            History.fireCurrentHistoryState();
        } else {
            History.newItem(token);
        }
    }

    public void onValueChange(ValueChangeEvent<String> event) {
        if (started) {
            show(event.getValue());
        }
    }

    private void show(String token) {
        List<String> params = new ArrayList<String>();
        PageInfo page = pages.get(token);
        if (page == null) {
            String[] segments = token.split("/");
            page = pages.get(segments[0] + "/*");
            for (int i = 1; page != null && i < segments.length; i++) {
                params.add(segments[i]);
            }
        }
        // A page whose tab index has no tab yet is treated as unknown.
        if (page == null || page.getTabIndex() >= tabPanel.getItemCount()) {
            page = pages.get(firstPage);
            if (page == null || page.getTabIndex() >= tabPanel.getItemCount()) {
                // When neither page can be shown, nothing changes and a pending message waits for
                // the next page.
                return;
            }
        }
        if (currentWidget instanceof Showable) {
            ((Showable) currentWidget).hidePage();
        }
        currentPage = page;
        TabItem item = tabPanel.getItem(page.getTabIndex());
        Widget widget = page.getInstance();
        // The widget is re-added only when the tab holds something else, so revisiting a page
        // keeps its widget state.
        if (item.getItemCount() == 0 || item.getWidget(0) != widget) {
            item.removeAll();
            item.add(widget);
        }
        tabPanel.setSelection(item);
        item.layout();
        currentWidget = widget;
        if (widget instanceof Showable) {
            ((Showable) widget).showPage(params);
        }
        // Info messages go to a MenuPanel as a styled label, otherwise to an ErrorPanel's
        // setMessage. Either way the message is dropped after this page.
        if (message != null) {
            if (infoMessage && widget instanceof MenuPanel) {
                Label info = new Label(message);
                info.setStyleName("info-message");
                ((MenuPanel) widget).setMessage(info);
            } else if (widget instanceof ErrorPanel) {
                ((ErrorPanel) widget).setMessage(message);
            }
            message = null;
        }
    }
}
