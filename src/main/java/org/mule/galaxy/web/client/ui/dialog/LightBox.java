package org.mule.galaxy.web.client.ui.dialog;

import com.extjs.gxt.ui.client.core.XDOM;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootPanel;

/**
 * Shows a popup in the middle of the page over a shade that blocks the page until the popup hides.
 * Lists and menus that GXT opens later (e.g. of a combo box in the popup) come above both.
 */
public class LightBox {

    private final PopupPanel popup;

    public LightBox(PopupPanel popup) {
        this.popup = popup;
    }

    public void show() {
        final Element mask = DOM.createDiv();
        mask.setClassName("lightbox-mask");
        // The shade covers the whole viewport at the current top z-index.
        mask.setAttribute("style", "position:fixed;left:0;top:0;right:0;bottom:0;background:#888;opacity:.3;"
                + "z-index:" + XDOM.getTopZIndex());
        RootPanel.getBodyElement().appendChild(mask);
        // Asked again after the shade, so the popup stacks above it.
        popup.getElement().getStyle().setProperty("zIndex", String.valueOf(XDOM.getTopZIndex()));

        // An array, so the handler can reach its own registration and remove itself.
        final HandlerRegistration[] registration = new HandlerRegistration[1];
        registration[0] = popup.addCloseHandler(new CloseHandler<PopupPanel>() {
            public void onClose(CloseEvent<PopupPanel> event) {
                mask.removeFromParent();
                // A reused popup thus keeps no handler from an earlier show; each show adds its
                // own shade and handler.
                registration[0].removeHandler();
            }
        });
        // Centering also shows the popup.
        popup.center();
    }
}
