package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.widget.Component;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * A flow panel whose children stand on one line, like words in a sentence.
 */
public class InlineFlowPanel extends FlowPanel {

    @Override
    public void add(Widget w) {
        super.add(w);
        // GXT components keep style set before rendering; plain widgets already have their
        // element.
        if (w instanceof Component) {
            // kept until the component is rendered
            ((Component) w).setStyleAttribute("display", "inline");
        } else {
            w.getElement().getStyle().setProperty("display", "inline");
        }
    }
}
