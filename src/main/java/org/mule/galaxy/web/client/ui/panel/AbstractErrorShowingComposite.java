package org.mule.galaxy.web.client.ui.panel;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;

/**
 * A page that shows its own error messages above its content. Messages are cleared each time the
 * page is shown.
 */
public abstract class AbstractErrorShowingComposite extends AbstractShowable implements ErrorPanel {

    private final FlowPanel messages = new FlowPanel();

    /**
     * Wraps the subclass's widget so the messages sit above it.
     */
    @Override
    protected void initWidget(Widget widget) {
        FlowPanel wrapper = new FlowPanel();
        wrapper.add(messages);
        wrapper.add(widget);
        // Subclasses call initWidget as usual and get the message area for free.
        super.initWidget(wrapper);
    }

    @Override
    public void showPage(List<String> params) {
        // Cleared before building, so messages added while the page builds stay shown.
        clearErrorMessage();
        super.showPage(params);
    }

    public void setMessage(String message) {
        clearErrorMessage();
        addMessage(message);
    }

    public void addMessage(String message) {
        Label label = new Label(message);
        label.setStyleName("error-panel");
        messages.add(label);
    }

    public void clearErrorMessage() {
        messages.clear();
    }
}
