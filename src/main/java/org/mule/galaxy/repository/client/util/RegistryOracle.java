package org.mule.galaxy.repository.client.util;

import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BaseModelData;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.repository.rpc.RegistryServiceAsync;

/**
 * A combo box that suggests repository items as the user types: items of one type whose path contains the
 * text, those under the root path first. Each suggestion carries "fullPath" (shown), "name" and "item" (the
 * {@link ItemInfo}).
 */
public class RegistryOracle {

    private final ComboBox<ModelData> comboBox = new ComboBox<ModelData>();

    /** Suggests items of any type. */
    public RegistryOracle(RegistryServiceAsync svc) {
        // Null type, text and root path: any type, no placeholder, no preferred root.
        this(svc, null, null, null);
    }

    /**
     * @param type        the type name of the suggested items, e.g. "Workspace" or "Artifact"
     * @param suggestText the text shown while the box is empty
     * @param rootPath    the path whose items are suggested first
     */
    public RegistryOracle(final RegistryServiceAsync svc, final String type, String suggestText, final String rootPath) {
        RpcProxy<List<ModelData>> proxy = new RpcProxy<List<ModelData>>() {
            protected void load(Object loadConfig, final AsyncCallback<List<ModelData>> callback) {
                // The combo box passes the typed text under "query" in the load config.
                String query = ((ModelData) loadConfig).get("query");
                svc.suggestItems(query, type, rootPath, new AsyncCallback<Collection<ItemInfo>>() {
                    public void onFailure(Throwable caught) {
                        // Passes the failure on so the loader sees the load fail.
                        callback.onFailure(caught);
                    }

                    public void onSuccess(Collection<ItemInfo> items) {
                        List<ModelData> models = new ArrayList<ModelData>();
                        for (ItemInfo item : items) {
                            ModelData model = new BaseModelData();
                            // "fullPath" must match the display field set below; "item" keeps the
                            // whole ItemInfo for whoever reads the selection.
                            model.set("fullPath", item.getPath());
                            model.set("name", item.getName());
                            model.set("item", item);
                            models.add(model);
                        }
                        callback.onSuccess(models);
                    }
                });
            }
        };
        comboBox.setStore(new ListStore<ModelData>(new BaseListLoader<ListLoadResult<ModelData>>(proxy)));
        comboBox.setDisplayField("fullPath");
        // A query starts after the first typed character.
        comboBox.setMinChars(1);
        // Without suggestText the box keeps its default empty text.
        if (suggestText != null) {
            comboBox.setEmptyText(suggestText);
        }
    }

    public ComboBox<ModelData> getComboBox() {
        return comboBox;
    }
}
