/*
 * Renders a div wrapping a native button and handles clicks through GXT component events, since
 * the component sinks ONCLICK. Text and disabled state may be set before rendering; once the
 * button element exists, they are written onto it as well.
 */
package org.mule.galaxy.web.client.ui.button;

import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.BoxComponent;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Event;

/**
 * A button for tool bars. A click fires Select to its selection listeners, and shows its menu
 * below it when it has one. A disabled button does nothing.
 */
public class ToolbarButton extends BoxComponent {

    private String text;
    private Menu menu;
    /**
     * Null until onRender; setters check it and otherwise rely on onRender to apply the stored
     * text.
     */
    private Element button;

    public ToolbarButton(String text) {
        this.text = text;
        // GXT adds this class to the component while it is disabled.
        disabledStyle = "x-btn-disabled";
        sinkEvents(Event.ONCLICK);
    }

    public ToolbarButton(String text, SelectionListener<ToolbarButtonEvent> listener) {
        this(text);
        addSelectionListener(listener);
    }

    public void addSelectionListener(SelectionListener<ToolbarButtonEvent> listener) {
        addListener(Events.Select, listener);
    }

    /**
     * Sets the menu shown on click, in place of any earlier one.
     */
    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public void setText(String text) {
        this.text = text;
        if (button != null) {
            button.setInnerText(text);
        }
    }

    @Override
    public void onComponentEvent(ComponentEvent ce) {
        super.onComponentEvent(ce);
        if (ce.getEventTypeInt() == Event.ONCLICK) {
            // Stops the native button's default action, e.g. submitting an enclosing form.
            ce.preventDefault();
            if (menu != null) {
                // "tl-bl?" aligns the menu's top-left corner to the button's bottom-left; the "?"
                // lets GXT shift it to stay in view.
                menu.show(getElement(), "tl-bl?");
            }
            fireEvent(Events.Select, new ToolbarButtonEvent(this));
        }
    }

    @Override
    protected void onRender(Element target, int index) {
        // The div is the component's element, so its styles and the disabled class go on the div,
        // while the text sits on the inner button.
        setElement(DOM.createDiv(), target, index);
        super.onRender(target, index);
        addStyleName("x-btn");
        button = DOM.createButton();
        button.setClassName("x-btn-text");
        button.setInnerText(text);
        getElement().appendChild(button);
    }

    @Override
    protected void onDisable() {
        super.onDisable();
        if (button != null) {
            button.setPropertyBoolean("disabled", true);
        }
    }

    @Override
    protected void onEnable() {
        super.onEnable();
        if (button != null) {
            button.setPropertyBoolean("disabled", false);
        }
    }
}
