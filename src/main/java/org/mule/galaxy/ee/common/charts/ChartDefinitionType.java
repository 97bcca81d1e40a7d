package org.mule.galaxy.ee.common.charts;

import org.mule.galaxy.ee.common.dto.ChartDefinition;

/**
 * A kind of dashboard chart: its id (ChartDefinition.getType()), display name, the pattern of the
 * metric it plots, whose "{0}", "{1}", ... are filled by the chart's configuration, and the unit of
 * its values.
 */
public class ChartDefinitionType {

    private final String id;
    private final String name;
    /**
     * Placeholders are filled by position: with the arguments {"a", "b"}, "{0}/{1}" becomes "a/b".
     */
    private final String metricPattern;
    private final ChartDefinition.Unit unit;

    /**
     * All fields are final, so a type cannot change once it is registered.
     */
    public ChartDefinitionType(String id, String name, String metricPattern, ChartDefinition.Unit unit) {
        this.id = id;
        this.name = name;
        this.metricPattern = metricPattern;
        this.unit = unit;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMetricPattern() {
        return metricPattern;
    }

    public ChartDefinition.Unit getUnit() {
        return unit;
    }
}
