/*
 * Grid cell renderer that turns a numeric property into a readable size through
 * CommonUIUtil.byteCountToDisplaySize.
 */
package org.mule.galaxy.ee.common.ui;

import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;

import org.mule.galaxy.ee.common.util.CommonUIUtil;

/**
 * Renders a byte count as a size such as "12.5 MB".
 */
public class ByteConversionRenderer implements GridCellRenderer<ModelData> {

    public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex,
                         ListStore<ModelData> store, Grid<ModelData> grid) {
        Object value = model.get(property);
        // Any Number is cut to a long first, so 1536.9 renders as "1.5 KB"; null or non-numeric
        // values render as empty text.
        return value instanceof Number ? CommonUIUtil.byteCountToDisplaySize(((Number) value).longValue()) : "";
    }
}
