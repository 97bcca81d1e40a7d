package com.extjs.gxt.ui.client.widget;

import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.TabPanelEvent;

/**
 * A tab panel where selecting the tab already selected, by a click on it or by setSelection,
 * fires Select again, so its listeners load that tab's content again.
 */
public class ReloadableTabPanel extends TabPanel {

    @Override
    public void setSelection(TabItem item) {
        // Before rendering, or for another tab, the usual selection runs; a reselect fires Select
        // on the panel and then on the tab.
        if (item != null && isRendered() && item == getSelectedItem()) {
            TabPanelEvent event = new TabPanelEvent(this, item);
            fireEvent(Events.Select, event);
            item.fireEvent(Events.Select, event);
            return;
        }
        super.setSelection(item);
    }

    /**
     * A package-private method can only be overridden from GXT's own package, which is why this
     * class lives there.
     */
    @Override
    void onItemClick(TabItem item, ComponentEvent ce) {
        if (item == getSelectedItem() && item.isEnabled()) {
            setSelection(item);
        }
        super.onItemClick(item, ce);
    }
}
