package org.mule.galaxy.web.client.ui.panel;

import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;

import org.mule.galaxy.web.client.ui.ProgressIndicatorPopup;

/**
 * A composite page. Showing it builds its content in doShowPage; leaving it does nothing unless a
 * subclass stops something there, such as a refresh timer.
 */
public abstract class AbstractShowable extends WidgetHelper implements Showable {

    /**
     * Shown by subclasses while a long action runs.
     */
    protected ProgressIndicatorPopup progressIndicatorPopup = new ProgressIndicatorPopup();

    public void showPage(List<String> params) {
        // The token parameters are ignored unless a subclass overrides showPage.
        doShowPage();
    }

    public void hidePage() {
    }

    /**
     * Builds the page content; called on every show.
     */
    public void doShowPage() {
    }

    /**
     * The two widgets side by side.
     */
    protected Widget asHorizontal(Widget first, Widget second) {
        // Each call makes a new panel.
        HorizontalPanel panel = new HorizontalPanel();
        panel.add(first);
        panel.add(second);
        return panel;
    }

    /**
     * A section title.
     */
    protected Widget createPrimaryTitle(String title) {
        Label label = new Label(title);
        label.setStyleName("title");
        // Set inline, so it holds even without a "title" style.
        label.getElement().getStyle().setProperty("fontWeight", "bold");
        label.getElement().getStyle().setProperty("padding", "4px 0");
        return label;
    }
}
