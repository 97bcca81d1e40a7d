package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;

/**
 * A tool bar for toolbar buttons and filter fields; it never hides items in an overflow menu.
 */
public class ToolbarButtonBar extends ToolBar {

    public ToolbarButtonBar() {
        // With overflow off, items past the bar's width stay on the bar instead of moving to a
        // menu.
        setSpacing(2);
        setEnableOverflow(false);
    }
}
