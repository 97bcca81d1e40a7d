package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.widget.ContentPanel;

/**
 * A titled panel as wide as the page and as high as its content.
 */
public class FullContentPanel extends ContentPanel {

    public FullContentPanel() {
        // Style class that stretches it to the width of the page.
        addStyleName("x-panel-container-full");
        setAutoHeight(true);
        setBodyBorder(false);
    }
}
