package org.mule.galaxy.web.client.ui.store;

import com.extjs.gxt.ui.client.data.ListLoader;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.store.ListStore;

import java.util.ArrayList;
import java.util.List;

/**
 * A list store that can also give the models its filters hide.
 */
public class ExtendedListStore<M extends ModelData> extends ListStore<M> {

    public ExtendedListStore(ListLoader loader) {
        super(loader);
    }

    /**
     * A copy of the list of every model, the filtered-out ones included.
     */
    public List<M> getAllModels() {
        // While a filter is on, the full list is in snapshot; otherwise it is in all. The result
        // is a new list, so changing it leaves the store untouched.
        return new ArrayList<M>(isFiltered() && snapshot != null ? snapshot : all);
    }
}
