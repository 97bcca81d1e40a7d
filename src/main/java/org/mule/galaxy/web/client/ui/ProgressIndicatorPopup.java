package org.mule.galaxy.web.client.ui;

import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;

import org.mule.galaxy.web.client.ui.dialog.LightBox;

/**
 * A "Please wait..." box in the middle of the page that blocks the page while a long action runs.
 */
public class ProgressIndicatorPopup {

    private PopupPanel popup;

    public void show() {
        // Built once on the first show and reused afterwards.
        if (popup == null) {
            popup = new PopupPanel();
            popup.getElement().getStyle().setProperty("background", "#fff");
            popup.getElement().getStyle().setProperty("border", "1px solid #99bbe8");
            popup.getElement().getStyle().setProperty("padding", "10px 20px");
            Label label = new Label("Please wait...");
            label.setStyleName("progress-indicator");
            popup.setWidget(label);
        }
        // Without this check a second show would add a second shade that the one hide could not
        // remove.
        if (!popup.isShowing()) {
            new LightBox(popup).show();
        }
    }

    public void hide() {
        // Hiding before any show does nothing.
        if (popup != null) {
            popup.hide();
        }
    }
}
