package org.mule.galaxy.ee.common.charts;

import java.util.ArrayList;
import java.util.List;

/**
 * The chart types the dashboard offers; a product registers its types in its subclass.
 */
public class ChartDefinitionTypes {

    /**
     * Duplicate ids are kept, but getType returns the first one registered.
     */
    private final List<ChartDefinitionType> types = new ArrayList<ChartDefinitionType>();

    public ChartDefinitionTypes() {
    }

    protected void registerChartDefinitionType(ChartDefinitionType type) {
        types.add(type);
    }

    /**
     * @return the registered types in registration order.
     */
    public List<ChartDefinitionType> getTypes() {
        // This is the live list, not a copy, so changes made through it change the registered
        // types.
        return types;
    }

    /**
     * @return the registered type with that id, or null.
     */
    public ChartDefinitionType getType(String id) {
        for (ChartDefinitionType type : types) {
            // A null id matches no type.
            if (type.getId().equals(id)) {
                return type;
            }
        }
        return null;
    }
}
