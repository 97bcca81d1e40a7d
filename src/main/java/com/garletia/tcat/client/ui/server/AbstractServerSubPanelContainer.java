/*
 * Holds a set of server sub-panels as cards, one visible at a time, with a toolbar whose combo box
 * picks the visible one. systemPanels and cardPanel must be set before createToolbar runs, since
 * createNavigationWidget reads both. The toolbar's page-button panel is shared: each sub-panel's
 * setPageButtons clears it. While the page is shown, a repeating timer refreshes whichever card is
 * active.
 */
package com.garletia.tcat.client.ui.server;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.widget.CardPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboValue;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.Image;

import java.util.List;

import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;

public abstract class AbstractServerSubPanelContainer extends AbstractFlowComposite {
    protected CardPanel cardPanel;
    protected HorizontalPanel pageButtonPanel;
    protected List<AbstractServerSubPanel> systemPanels;
    protected String serverId;
    protected ServerMenuPanel menuPanel;
    private GridRefreshTimer gridRefreshTimer = new GridRefreshTimer();

    private class GridRefreshTimer extends Timer {

        public void run() {
            if(cardPanel != null) {
                // The cast holds for cards added by createNavigationWidget, which adds only
                // systemPanels entries; only the active card is refreshed.
                AbstractServerSubPanel active = (AbstractServerSubPanel) cardPanel.getActiveItem();
                active.refresh();
            }
        }
    }

    public AbstractServerSubPanelContainer(final ServerMenuPanel menuPanel,
                                           String serverId) {
        this.menuPanel = menuPanel;
        this.serverId = serverId;
    }

    public void hidePage() {
        super.hidePage();

        // Stops polling once the page is hidden.
        cancelTimer();
    }

    public void doShowPage() {
        super.doShowPage();

        // Restarts polling each time the page is shown.
        startTimer();
    }

    public void startTimer() {
        if (gridRefreshTimer != null) {
            // 10000 ms gives one refresh every ten seconds; scheduling a GWT Timer again replaces
            // its earlier schedule rather than adding a second one.
            gridRefreshTimer.scheduleRepeating(10000);
        }
    }

    public void cancelTimer() {
        if (gridRefreshTimer != null) {
            gridRefreshTimer.cancel();
        }
    }

    public abstract void registerPanels();

    public abstract String getBaseNavUrl();

    public abstract String getBaseNavName();

    public ToolBar createToolbar() {
        // Created here, so getPageButtonPanel returns null until createToolbar has run, and
        // setPageButtons on a sub-panel needs it to exist.
        pageButtonPanel = new HorizontalPanel();
        pageButtonPanel.setStyleAttribute("paddingRight", "5");

        ToolBar toolbar = new ToolBar();
        toolbar.add(createNavigationWidget(getBaseNavName(), getBaseNavUrl()));
        // The filler pushes the page-button panel to the right end of the toolbar.
        toolbar.add(new FillToolItem());
        toolbar.add(pageButtonPanel);
        return toolbar;
    }

    public HorizontalPanel createNavigationWidget(String name, String baseUrl) {
        HorizontalPanel hp = new HorizontalPanel();
        hp.setStyleAttribute("paddingLeft", "5");
        hp.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
        hp.setHorizontalAlign(Style.HorizontalAlignment.LEFT);
        Hyperlink allLink = new Hyperlink(name, baseUrl);

        hp.add(new Image("galaxy-plugins/images/tree/server.gif"), WidgetHelper.paddedCell(2));
        hp.add(allLink, WidgetHelper.paddedCell(2));

        final SimpleComboBox<String> menu = new SimpleComboBox<String>();
        menu.setForceSelection(true);
        menu.setHideTrigger(false);
        menu.setTriggerAction(ComboBox.TriggerAction.ALL);
        // Combo entries follow the order of systemPanels, so a combo index equals a list index,
        // which the selection listener below relies on.
        for (AbstractServerSubPanel s : systemPanels) {
            menu.add(s.getName());
        }

        AbstractServerSubPanel defaultPanel = getDefaultPanel();

        // The default panel is selected, given its buttons and shown before the listener is
        // attached, so this first selection does not fire the listener.
        menu.setSimpleValue(defaultPanel.getName());
        defaultPanel.setPageButtons();
        defaultPanel.doShowPage();

        // Every sub-panel becomes a card; the default panel must be one of them for setActiveItem
        // to show it.
        for (LayoutContainer c : systemPanels) {
            this.cardPanel.add(c);
        }
        this.cardPanel.setActiveItem(defaultPanel);

        menu.addSelectionChangedListener(new SelectionChangedListener<SimpleComboValue<String>>() {
            public void selectionChanged(SelectionChangedEvent se) {
                // get selection index and set the cardpanel to correct index
                int selectedIndex = menu.getSelectedIndex();
                // Order matters: clear the shared buttons and add the chosen panel's own, show its
                // content, then switch the card.
                systemPanels.get(selectedIndex).setPageButtons();
                AbstractServerSubPanel thePanel = systemPanels.get(selectedIndex);
                thePanel.doShowPage();
                cardPanel.setActiveItem(thePanel);
            }
        });

        hp.add(WidgetHelper.navSeparator(), WidgetHelper.paddedCell(4));
        hp.add(menu, WidgetHelper.paddedCell(2));

        return hp;
    }

    protected abstract AbstractServerSubPanel getDefaultPanel();

    public HorizontalPanel getPageButtonPanel() {
        return pageButtonPanel;
    }

    public void setPageButtonPanel(HorizontalPanel pageButtonPanel) {
        this.pageButtonPanel = pageButtonPanel;
    }

    public CardPanel getCardPanel() {
        return cardPanel;
    }

    public void setCardPanel(CardPanel cardPanel) {
        this.cardPanel = cardPanel;
    }

    public List<AbstractServerSubPanel> getSystemPanels() {
        return systemPanels;
    }

    public void setSystemPanels(List<AbstractServerSubPanel> systemPanels) {
        this.systemPanels = systemPanels;
    }

}
