package org.mule.galaxy.web.client.ui.renderer;

import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;

/**
 * Renders a cell value as text that looks like a link; the grid's cell click listener does the
 * navigation. With a tool tip property, that property's value is the cell's tool tip.
 */
public class FauxLinkRenderer implements GridCellRenderer<ModelData> {

    private final String toolTipProperty;

    public FauxLinkRenderer() {
        this(null);
    }

    public FauxLinkRenderer(String toolTipProperty) {
        this.toolTipProperty = toolTipProperty;
    }

    public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex,
                         ListStore<ModelData> store, Grid<ModelData> grid) {
        Object value = model.get(property);
        // A null value renders an empty cell without the link look, so nothing there looks
        // clickable.
        if (value == null) {
            return "";
        }
        String tip = "";
        if (toolTipProperty != null && model.get(toolTipProperty) != null) {
            // Encoded because it goes inside attribute quotes. The same text serves as the GXT
            // quick tip and the browser title.
            String text = Format.htmlEncode(String.valueOf(model.get(toolTipProperty)));
            tip = " qtip=\"" + text + "\" title=\"" + text + "\"";
        }
        // The value is encoded, so any markup in it shows as text.
        return "<span class=\"faux-link\" style=\"cursor:pointer;text-decoration:underline\"" + tip + ">"
                + Format.htmlEncode(String.valueOf(value)) + "</span>";
    }
}
