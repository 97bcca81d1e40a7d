package org.mule.galaxy.web.client.ui;

import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.Html;

/**
 * A link to a page outside the console, opened in the given target window.
 */
public class ExternalHyperlink extends Html {

    public ExternalHyperlink(String text, String href, String target) {
        // Each part is HTML-encoded, so text and href cannot add markup.
        super("<a href=\"" + Format.htmlEncode(href) + "\" target=\"" + Format.htmlEncode(target) + "\">"
                + Format.htmlEncode(text) + "</a>");
        setTagName("span");
    }
}
