package org.mule.galaxy.ee.common.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A dashboard chart as configured: its chart type id and type-specific settings.
 */
public class ChartDefinition implements Serializable {
    private String type;
    /**
     * Keys are the config renderers' constants, such as server.id and metric. The map starts empty
     * and is null only if setConfiguration passes null.
     */
    private Map<String, String> configuration = new HashMap<String, String>();

    /**
     * Unit of a chart's values.
     */
    public enum Unit {
        PER_MINUTE, MILLISECONDS
    }

    public ChartDefinition() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Map<String, String> configuration) {
        this.configuration = configuration;
    }
}
