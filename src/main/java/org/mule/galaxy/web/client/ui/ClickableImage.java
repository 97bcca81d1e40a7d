package org.mule.galaxy.web.client.ui;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;

/**
 * An image that, when clicked, opens a panel in a window, an outside page in a new browser
 * window, or a page of the console.
 */
public class ClickableImage extends Composite {

    /**
     * Opens panel in a window.
     */
    public ClickableImage(String imagePath, final ContentPanel panel) {
        // The window is built anew on each click, with the same panel.
        this(imagePath, new ClickHandler() {
            public void onClick(ClickEvent event) {
                open(panel);
            }
        });
    }

    /**
     * Opens url: in a new browser window when external, else as a history token.
     */
    public ClickableImage(String imagePath, final String url, final boolean external) {
        this(imagePath, new ClickHandler() {
            public void onClick(ClickEvent event) {
                open(url, external);
            }
        });
    }

    /**
     * Goes to the page of the history token.
     */
    public ClickableImage(String imagePath, String historyToken) {
        // A history token is never opened as an outside page.
        this(imagePath, historyToken, false);
    }

    private ClickableImage(String imagePath, ClickHandler handler) {
        Image image = new Image(imagePath);
        // The pointer cursor marks the image as clickable.
        image.getElement().getStyle().setProperty("cursor", "pointer");
        image.addClickHandler(handler);
        initWidget(image);
    }

    /**
     * Shows panel in a modal window.
     */
    public static void open(ContentPanel panel) {
        // Modal, so the page behind is blocked until the window closes.
        Window window = new Window();
        window.setModal(true);
        window.setSize(800, 600);
        window.setLayout(new FitLayout());
        window.add(panel);
        window.show();
        window.center();
    }

    /**
     * With external false, url must be a history token of the console.
     */
    public static void open(String url, boolean external) {
        if (external) {
            // "_blank" opens a new window on each call.
            com.google.gwt.user.client.Window.open(url, "_blank", "");
        } else {
            History.newItem(url);
        }
    }
}
