package org.mule.galaxy.ee.common.ui;

import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;

import org.mule.galaxy.web.client.ui.ClickableImage;

/**
 * A text that, when clicked, opens a panel in a window, an outside page in a new browser window,
 * or a page of the console.
 */
public class ClickableContainer extends LayoutContainer {

    /**
     * Opens panel in a window.
     */
    public ClickableContainer(Html html, final ContentPanel panel) {
        this(html, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent ce) {
                // The listener holds this one panel, so every click opens the same instance.
                ClickableImage.open(panel);
            }
        });
    }

    /**
     * Opens url: in a new browser window when external, else as a history token.
     */
    public ClickableContainer(Html html, final String url, final boolean external) {
        this(html, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent ce) {
                ClickableImage.open(url, external);
            }
        });
    }

    /**
     * Goes to the page of the history token.
     */
    public ClickableContainer(Html html, String historyToken) {
        // false sends the token through history navigation, not a new browser window.
        this(html, historyToken, false);
    }

    private ClickableContainer(Html html, Listener<ComponentEvent> listener) {
        add(html);
        // The pointer cursor marks the text as clickable, since there is no link element.
        setStyleAttribute("cursor", "pointer");
        // Clicks anywhere in the container fire the listener, not only clicks on the text.
        addListener(Events.OnClick, listener);
    }
}
