package org.mule.galaxy.ee.common.charts;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.ui.Image;

/**
 * A chart drawn as an image by the console's chart servlet
 * (&lt;module base&gt;../charts/&lt;provider&gt;.png), which plots the recent figures of a server.
 * Subclasses name the provider and add their parameters in urlBuilder().
 */
public abstract class AbstractChartImage extends Image implements Chart {

    /**
     * Size of the normal chart in pixels; the large size doubles both, giving 560 by 280.
     */
    private static final int WIDTH = 280;
    private static final int HEIGHT = 140;

    private final String serverId;
    /**
     * Only toggleZoom changes this, and the next render uses the new size for both the widget and
     * the URL.
     */
    private boolean large;

    /**
     * @param serverId the server charted; null for the console's own host.
     * @param large    whether the chart starts in its large size.
     */
    public AbstractChartImage(String serverId, boolean large) {
        this.serverId = serverId;
        this.large = large;
        addStyleName("chart-image");
    }

    public void render() {
        // The widget size and the size sent to the servlet both come from large, so the two agree.
        setPixelSize(getChartWidth(), getChartHeight());
        setTitle(getToolTipText());
        // build() gives a new URL on every call, so the browser fetches the picture again even
        // when nothing else changed.
        setUrl(urlBuilder().build());
    }

    public void toggleZoom() {
        // Renders right away so the picture loads again in the new size.
        large = !large;
        render();
    }

    /**
     * @return a builder of the picture's URL for this server and the chart's current size.
     */
    protected ChartBuilder urlBuilder() {
        // Subclasses add their parameters and call provider(...) on this builder, because build()
        // puts the provider into the picture's path.
        return new ChartBuilder(serverId, getChartWidth(), getChartHeight());
    }

    /**
     * @return the name of the servlet's data provider that draws this chart.
     */
    protected abstract String getProvider();

    public abstract String getToolTipText();

    private int getChartWidth() {
        return large ? WIDTH * 2 : WIDTH;
    }

    private int getChartHeight() {
        return large ? HEIGHT * 2 : HEIGHT;
    }

    /**
     * Builds the URL of a chart picture; every call adds a parameter and returns the builder.
     */
    public static class ChartBuilder {

        private final String serverId;
        private final int width;
        private final int height;
        private final StringBuilder params = new StringBuilder();
        private String provider;

        public ChartBuilder(String serverId, int width, int height) {
            this.serverId = serverId;
            this.width = width;
            this.height = height;
        }

        /**
         * Asks for a picture of the chart's current size (else the servlet's default size).
         */
        public ChartBuilder currentSize() {
            return param("width", String.valueOf(width)).param("height", String.valueOf(height));
        }

        public ChartBuilder noLegend() {
            return param("legend", "false");
        }

        /**
         * Selects the series to plot, such as a webapp context or a memory pool name.
         */
        public ChartBuilder seriesParam(String series) {
            return param("series", series);
        }

        public ChartBuilder provider(String provider) {
            this.provider = provider;
            return this;
        }

        /**
         * Adds a parameter; a null value is left out.
         */
        public ChartBuilder param(String name, String value) {
            if (value != null) {
                // Every parameter starts with '&' because build() always puts server first, right
                // after '?'.
                params.append('&').append(name).append('=').append(URL.encodeQueryString(value));
            }
            return this;
        }

        /**
         * @return the URL; it differs on every call, so the browser loads the picture anew.
         */
        public String build() {
            // A null server id is sent as an empty server parameter; the t stamp in milliseconds
            // keeps two URLs from being the same, e.g.
            // "...os_cpu.png?server=s1&width=280&height=140&t=<ms>".
            return GWT.getModuleBaseURL() + "../charts/" + provider + ".png?server="
                   + URL.encodeQueryString(serverId == null ? "" : serverId) + params + "&t="
                   + System.currentTimeMillis();
        }
    }
}
