package org.mule.galaxy.web.client.ui.button;

import com.extjs.gxt.ui.client.event.ComponentEvent;

/**
 * The event of a click on a toolbar button.
 */
public class ToolbarButtonEvent extends ComponentEvent {

    public ToolbarButtonEvent(ToolbarButton button) {
        super(button);
    }

    public ToolbarButton getToolbarButton() {
        // The cast always holds, since the constructor takes only a ToolbarButton.
        return (ToolbarButton) getComponent();
    }
}
