/*
 * Handles a load failure of a GXT loader. It logs the exception and, if there is a panel, replaces
 * its messages with the failure text.
 */
package org.mule.galaxy.web.rpc;

import com.extjs.gxt.ui.client.data.LoadEvent;
import com.extjs.gxt.ui.client.event.LoadListener;
import com.google.gwt.core.client.GWT;

import org.mule.galaxy.web.client.ui.panel.ErrorPanel;

/**
 * A loader listener that shows a failed load in the error panel.
 */
public class DefaultLoadListener extends LoadListener {

    private final ErrorPanel errorPanel;

    public DefaultLoadListener(ErrorPanel errorPanel) {
        this.errorPanel = errorPanel;
    }

    @Override
    public void loaderLoadException(LoadEvent le) {
        GWT.log("Load failed", le.exception);
        if (errorPanel != null) {
            // Uses the RPC callbacks' text, so an exception with a blank or null message shows the
            // general server error.
            errorPanel.setMessage(AbstractCallback.messageOf(le.exception));
        }
    }
}
