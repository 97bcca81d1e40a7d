package org.mule.galaxy.web.client.ui.grid;

import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.tips.QuickTip;

/**
 * A striped grid as high as its rows.
 */
public class BasicGrid<M extends ModelData> extends Grid<M> {

    public BasicGrid(ListStore<M> store, ColumnModel cm) {
        super(store, cm);
        // Sized to its rows, so the grid has no scroll bar of its own.
        setAutoHeight(true);
        setStripeRows(true);
        setBorders(true);
    }

    /**
     * Shows the tool tips that cells give in "qtip" attributes.
     */
    public void enableQuickTip() {
        // The tip registers itself with the grid, so the instance need not be kept.
        new QuickTip(this);
    }
}
