package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.TabPanelEvent;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.WidgetComponent;
import com.google.gwt.user.client.History;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the content of the selected tab when it is Showable and leaves the one shown before.
 * Tabs are named by tabNames, in tab order; the second history parameter names the tab to show
 * (the first one when absent). A tab picked by the user goes into the history as
 * baseToken/tabName and gets the parameters (first parameter, tabName). Once its page is left
 * (hidePage), the listener shows no tab until showTab is called again.
 */
public class ShowableTabListener implements Listener<TabPanelEvent> {

    private final TabPanel tabPanel;
    private final ErrorPanel errorPanel;
    private final String baseToken;
    private final List<String> tabNames;
    private List<String> params;
    private Showable shown;
    private boolean selectHandled;
    private boolean left;

    public ShowableTabListener(TabPanel tabPanel, ErrorPanel errorPanel, String baseToken,
                               List<String> params, List<String> tabNames) {
        this.tabPanel = tabPanel;
        this.errorPanel = errorPanel;
        this.baseToken = baseToken;
        this.params = params;
        this.tabNames = tabNames;
    }

    public void setParams(List<String> params) {
        this.params = params;
    }

    public void handleEvent(TabPanelEvent be) {
        // After hidePage, select events are ignored until showTab clears the flag, so a tab change
        // on a page that was left shows nothing.
        if (left) {
            return;
        }
        // Tells showTab that setSelection reached this listener, so it does not show the same tab
        // a second time.
        selectHandled = true;
        TabItem item = be.getItem();
        String name = tabName(item);
        // A select matching the requested tab came from the history token or showTab and adds no
        // history item. A tab with no name in tabNames is shown without one.
        if (name != null && !name.equals(requestedTab())) {
            // picked by the user rather than by the history token
            List<String> tabParams = new ArrayList<String>();
            // Only the first parameter is kept. For example, [id, "a", "x"] with tab "b" picked
            // becomes [id, "b"].
            if (params != null && params.size() > 0) {
                tabParams.add(params.get(0));
            }
            tabParams.add(name);
            params = tabParams;
            // false: the token is recorded without firing a history event, so the page is not
            // opened again for it.
            History.newItem(baseToken + "/" + name, false);
            errorPanel.clearErrorMessage();
        }
        show(item);
    }

    /**
     * Selects the named tab (the first one for an unknown name) and shows it, also when it is
     * selected already.
     */
    public void showTab(String tabName) {
        int index = tabNames.indexOf(tabName);
        // An unknown name, or a name whose index is beyond the panel's items, falls back to the
        // first tab.
        if (index < 0 || index >= tabPanel.getItemCount()) {
            index = 0;
        }
        TabItem item = tabPanel.getItem(index);
        if (item == null) {
            return;
        }
        // Reset before setSelection. handleEvent sets it back to true if the select event arrives
        // during the call.
        selectHandled = false;
        left = false;
        tabPanel.setSelection(item);
        // When setSelection did not reach handleEvent, for example because the tab was already
        // selected, the content is shown here.
        if (!selectHandled && tabPanel.isRendered() && tabPanel.getSelectedItem() == item) {
            show(item);
        }
    }

    /**
     * Leaves the content shown.
     */
    public void hidePage() {
        left = true;
        if (shown != null) {
            shown.hidePage();
            shown = null;
        }
    }

    private void show(TabItem item) {
        Showable showable = showableOf(item);
        // The previous content is hidden only when other content replaces it. Showing the same
        // Showable again calls only showPage. A tab without a Showable still hides the previous
        // one.
        if (shown != null && shown != showable) {
            shown.hidePage();
        }
        shown = showable;
        if (showable != null) {
            showable.showPage(params);
            // Lays out again so the content fits its new state; only possible once rendered.
            if (item.isRendered()) {
                item.layout();
            }
        }
    }

    private String requestedTab() {
        if (params != null && params.size() > 1) {
            return params.get(1);
        }
        // Without a second parameter the first tab is requested; null when there are no tab names.
        return tabNames.isEmpty() ? null : tabNames.get(0);
    }

    private String tabName(TabItem item) {
        int index = tabPanel.indexOf(item);
        return index >= 0 && index < tabNames.size() ? tabNames.get(index) : null;
    }

    private static Showable showableOf(TabItem item) {
        if (item == null || item.getItemCount() == 0) {
            return null;
        }
        // The content is the item's first child; a WidgetComponent wrapper is unwrapped to reach
        // its widget.
        Object content = item.getItem(0);
        if (content instanceof WidgetComponent) {
            content = ((WidgetComponent) content).getWidget();
        }
        return content instanceof Showable ? (Showable) content : null;
    }
}
