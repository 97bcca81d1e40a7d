package org.mule.galaxy.web.client.ui.field;

import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.ComboBox;

/**
 * A suggest box: a combo box that asks the proxy for the models matching the typed text and lists
 * them with the given template. The models show their "name".
 */
public class Oracle {

    private final ComboBox<ModelData> comboBox;

    public Oracle(RpcProxy<PagingLoadResult<ModelData>> proxy, String template, String emptyText) {
        // Queries go through the proxy, which returns one page of results.
        PagingLoader<PagingLoadResult<ModelData>> loader =
                new BasePagingLoader<PagingLoadResult<ModelData>>(proxy);
        ListStore<ModelData> store = new ListStore<ModelData>(loader);

        comboBox = new ComboBox<ModelData>();
        comboBox.setStore(store);
        // Models need a "name" property, shown in the field once picked.
        comboBox.setDisplayField("name");
        comboBox.setTemplate(template);
        comboBox.setEmptyText(emptyText);
        // A query starts after the first typed character.
        comboBox.setMinChars(1);
        // No arrow, so lists appear only as the user types.
        comboBox.setHideTrigger(true);
        comboBox.setLoadingText("Searching...");
    }

    public ComboBox<ModelData> getComboBox() {
        return comboBox;
    }
}
