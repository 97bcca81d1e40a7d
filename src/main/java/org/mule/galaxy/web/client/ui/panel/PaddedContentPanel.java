package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.widget.ContentPanel;

/**
 * A panel without title or border whose content has some padding; as high as its content. Content
 * added or removed once it is shown is laid out at once, so pages that rebuild it show the new one.
 */
public class PaddedContentPanel extends ContentPanel {

    public PaddedContentPanel() {
        setHeaderVisible(false);
        setBodyBorder(false);
        setBorders(false);
        setBodyStyle("padding: 5px");
        setAutoHeight(true);
        // Without this, content changed after showing would not appear until the next layout.
        setLayoutOnChange(true);
    }
}
