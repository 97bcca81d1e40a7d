/*
 * Renders an HTML-escaped anchor inside a span and intercepts its clicks, so the page opens
 * through window.open rather than by following the href.
 */
package org.mule.galaxy.web.client.ui;

import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.Html;
import com.google.gwt.user.client.Window;

/**
 * A link that opens its page in a new browser window of its own.
 */
public class PopupHyperlink extends Html {

    public PopupHyperlink(String text, final String url) {
        super("<a href=\"" + Format.htmlEncode(url) + "\">" + Format.htmlEncode(text) + "</a>");
        setTagName("span");
        addListener(Events.OnClick, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent ce) {
                // Cancels the browser's own navigation; without it the current page would also
                // follow the href.
                ce.preventDefault();
                Window.open(url, "_blank", "width=800,height=600,resizable=yes,scrollbars=yes");
            }
        });
    }
}
