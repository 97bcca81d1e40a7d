package org.mule.galaxy.ee.common.ui;

import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;

/**
 * Renders the status of a deployment's latest version (the cell's own value when the model has
 * no latest version) as a link-looking text that leads to its report.
 */
public class DeploymentStatusCellRenderer implements GridCellRenderer<ModelData> {

    public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex,
                         ListStore<ModelData> store, Grid<ModelData> grid) {
        // A non-null latest status wins over the column's own property.
        Object status = model.get("latest.status");
        if (status == null) {
            status = model.get(property);
        }
        if (status == null) {
            return "";
        }
        // The status is encoded before it goes into the markup; the span has no href, so the click
        // must be handled elsewhere.
        return "<span class=\"faux-link\" style=\"cursor:pointer;text-decoration:underline\">"
                + Format.htmlEncode(status.toString()) + "</span>";
    }
}
