/*
 * Turns a grid cell's property into escaped HTML text. A value that is not an Iterable is shown as
 * its string form. The elements of an Iterable are joined into one string, which is escaped once
 * at the end.
 */
package org.mule.galaxy.web.client.ui.renderer;

import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;

/**
 * Renders a list value as its elements separated by commas. An element that is a model shows its
 * "name".
 */
public class IterableCellRenderer implements GridCellRenderer<ModelData> {

    public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex,
                         ListStore<ModelData> store, Grid<ModelData> grid) {
        Object value = model.get(property);
        // Null gives an empty cell. Any other non-list value, such as a String or number, is shown
        // escaped.
        if (!(value instanceof Iterable<?>)) {
            return value == null ? "" : Format.htmlEncode(String.valueOf(value));
        }
        StringBuilder text = new StringBuilder();
        for (Object element : (Iterable<?>) value) {
            // A model whose "name" is null falls back to its own toString. A null element prints
            // as "null".
            if (element instanceof ModelData && ((ModelData) element).get("name") != null) {
                element = ((ModelData) element).get("name");
            }
            // The separator goes before every element but the first, so [a, b, c] gives "a, b, c".
            // An empty list gives an empty cell.
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(String.valueOf(element));
        }
        // Escaping the joined text covers every element, including a name that holds < or &.
        return Format.htmlEncode(text.toString());
    }
}
