package org.mule.galaxy.ee.common.charts;

import com.google.gwt.user.client.ui.IsWidget;

/**
 * A chart widget whose picture is drawn by the server from its current figures.
 */
public interface Chart extends IsWidget {

    /**
     * Loads the picture again with the latest figures.
     */
    void render();

    /**
     * Switches between the normal and the large size and loads the picture in that size.
     */
    void toggleZoom();
}
