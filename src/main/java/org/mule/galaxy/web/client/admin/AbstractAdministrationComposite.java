package org.mule.galaxy.web.client.admin;

import com.extjs.gxt.ui.client.event.SelectionListener;
import com.google.gwt.user.client.History;

import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;

/**
 * Base of the pages shown in the Administration tab; errors go to the administration panel.
 */
public abstract class AbstractAdministrationComposite extends AbstractFlowComposite
{
    /**
     * Pages report their errors through this panel.
     */
    protected AdministrationPanel adminPanel;

    public AbstractAdministrationComposite(AdministrationPanel adminPanel) {
        this.adminPanel = adminPanel;
    }

    /**
     * @return a toolbar button that goes to historyToken.
     */
    protected ToolbarButton createToolbarHistoryButton(String text, final String historyToken) {
        // The click only adds a history item, so the page changes through the history handling
        // like any link, and Back returns to this page.
        return new ToolbarButton(text, new SelectionListener<ToolbarButtonEvent>()
        {
            public void componentSelected(ToolbarButtonEvent event) {
                History.newItem(historyToken);
            }
        });
    }
}
