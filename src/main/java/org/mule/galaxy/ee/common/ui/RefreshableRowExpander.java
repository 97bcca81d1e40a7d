package org.mule.galaxy.ee.common.ui;

import com.extjs.gxt.ui.client.core.DomQuery;
import com.extjs.gxt.ui.client.core.El;
import com.extjs.gxt.ui.client.data.ModelData;
import com.google.gwt.user.client.Element;

/**
 * A row expander whose expanded body can be drawn again after the row's model changed.
 */
public class RefreshableRowExpander extends com.extjs.gxt.ui.client.widget.grid.RowExpander {

    /**
     * Draws the body of the row again from the template and shows it expanded.
     */
    public void updateRow(int rowIndex) {
        // Before the grid is rendered there are no row elements to update.
        if (grid == null || !grid.isRendered()) {
            return;
        }
        Element row = (Element) grid.getView().getRow(rowIndex);
        ModelData model = grid.getStore().getAt(rowIndex);
        if (row == null || model == null) {
            return;
        }
        // Only the body div's content is replaced; a row without that div is still marked
        // expanded.
        Element body = DomQuery.selectNode("div.x-grid3-row-body", row);
        if (body != null) {
            body.setInnerHTML(getBodyContent(model, rowIndex));
        }
        // Forces the expanded style even if the row was collapsed, so the new body is visible.
        new El(row).replaceStyleName("x-grid3-row-collapsed", "x-grid3-row-expanded");
    }
}
