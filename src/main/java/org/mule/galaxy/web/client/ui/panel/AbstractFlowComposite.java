package org.mule.galaxy.web.client.ui.panel;

import com.google.gwt.user.client.ui.FlowPanel;

/**
 * A page whose content goes into the flow panel it wraps; each show empties it before the page is
 * built again.
 */
public abstract class AbstractFlowComposite extends AbstractShowable {

    protected FlowPanel panel = new FlowPanel();

    public AbstractFlowComposite() {
        // Subclasses add to panel, not through initWidget.
        initWidget(panel);
    }

    @Override
    public void doShowPage() {
        // Subclasses call super.doShowPage() first, then add content, or each show would repeat
        // it.
        panel.clear();
    }
}
