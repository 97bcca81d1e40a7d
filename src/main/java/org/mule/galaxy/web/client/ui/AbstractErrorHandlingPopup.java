/*
 * Builds a popup whose body stacks a message area over a GXT form and implements the error-panel
 * calls on that area. Messages are styled labels. Subclasses put their fields and buttons into
 * fpanel.
 */
package org.mule.galaxy.web.client.ui;

import com.extjs.gxt.ui.client.Style.HorizontalAlignment;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;

import org.mule.galaxy.web.client.ui.panel.ErrorPanel;

/**
 * A popup holding a form, with its error messages shown above the form. The form posts multipart
 * data, so it can upload files.
 */
public abstract class AbstractErrorHandlingPopup extends PopupPanel implements ErrorPanel {

    /**
     * Subclasses add their fields to this form; it is created in the superclass constructor, so it
     * already exists when subclass constructors and field initializers run.
     */
    protected FormPanel fpanel;
    private final FlowPanel messages = new FlowPanel();

    public AbstractErrorHandlingPopup() {
        fpanel = new FormPanel();
        fpanel.setHeaderVisible(false);
        fpanel.setBodyBorder(false);
        fpanel.setWidth(450);
        fpanel.setButtonAlign(HorizontalAlignment.CENTER);
        fpanel.setEncoding(FormPanel.Encoding.MULTIPART);
        fpanel.setMethod(FormPanel.Method.POST);

        FlowPanel content = new FlowPanel();
        // Order of the adds fixes the layout: the message area comes before the form in the flow.
        content.add(messages);
        content.add(fpanel);
        setWidget(content);

        getElement().getStyle().setProperty("background", "#fff");
        getElement().getStyle().setProperty("border", "1px solid #99bbe8");
        getElement().getStyle().setProperty("padding", "5px");
    }

    public void setMessage(String message) {
        // Clearing first leaves the new message as the only one shown.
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
