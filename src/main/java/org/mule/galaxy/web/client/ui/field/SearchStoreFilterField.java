package org.mule.galaxy.web.client.ui.field;

import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.widget.form.StoreFilterField;

/**
 * A search box that filters the stores bound to it as the user types; subclasses decide in
 * doSelect which models match the text.
 */
public abstract class SearchStoreFilterField<M extends ModelData> extends StoreFilterField<M> {

    public SearchStoreFilterField() {
        // Shown while the box is empty.
        setEmptyText("Search");
        setWidth(200);
    }
}
