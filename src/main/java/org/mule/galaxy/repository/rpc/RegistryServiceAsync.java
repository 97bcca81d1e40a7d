/*
 * Client-side counterpart of RegistryService for GWT RPC. Each method takes the same arguments
 * plus an AsyncCallback and returns at once; the result, or the exception the service threw,
 * reaches that callback later. RepositoryModule creates the proxy with GWT.create.
 */
package org.mule.galaxy.repository.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Asynchronous twin of {@link RegistryService}.
 */
public interface RegistryServiceAsync {

    void getTypes(AsyncCallback<List<WType>> callback);

    /**
     * ItemPanel.refresh relies on an unknown path arriving in onFailure as an
     * ItemNotFoundException.
     */
    void getItem(String path, AsyncCallback<ItemInfo> callback);

    void getItemsInPath(String path, AsyncCallback<Collection<ItemInfo>> callback);

    void getItemsWithAllChildren(String path, AsyncCallback<Collection<ItemInfo>> callback);

    void suggestItems(String query, String type, String rootPath, AsyncCallback<Collection<ItemInfo>> callback);

    void addVersionedItem(String parentPath, String name, String version, String lifecycle, String typeId,
                          String versionTypeId, Map<String, Serializable> properties,
                          Map<String, Serializable> versionProperties, AsyncCallback<String> callback);

    /**
     * A policy refusal arrives in onFailure as a WPolicyException, which AbstractItemPanel passes
     * to handlePolicyFailures.
     */
    void delete(List<String> itemIds, AsyncCallback<Void> callback);
}
