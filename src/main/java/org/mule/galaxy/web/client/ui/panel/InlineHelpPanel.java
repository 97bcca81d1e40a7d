package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.widget.Html;

/**
 * A short help text shown at the top of a page.
 */
public class InlineHelpPanel extends Html {

    public InlineHelpPanel(String text) {
        // Default room below the text is 5 pixels.
        this(text, 5);
    }

    /**
     * @param spacing the room left below the text, in pixels
     */
    public InlineHelpPanel(String text, int spacing) {
        // The text is taken as HTML, so markup in it is rendered.
        super(text);
        setStyleName("inline-help");
        setStyleAttribute("padding", "5px");
        setStyleAttribute("marginBottom", spacing + "px");
        setStyleAttribute("color", "#555");
    }
}
