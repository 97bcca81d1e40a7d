package org.mule.galaxy.repository.rpc;

import com.google.gwt.user.client.rpc.RemoteService;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

/**
 * The repository (registry) service: workspaces holding artifacts, artifacts holding versions.
 * Paths are absolute, e.g. "/Applications/orders.war"; "/" is the root.
 */
public interface RegistryService extends RemoteService {

    /**
     * Every item type; a type's name is what ItemInfo.getType returns.
     */
    List<WType> getTypes();

    /** The item at the path with its direct children. */
    ItemInfo getItem(String path) throws ItemNotFoundException;

    /** The direct children of the item at the path. */
    Collection<ItemInfo> getItemsInPath(String path) throws ItemNotFoundException;

    /** The direct children of the item at the path, each with all its descendants. */
    Collection<ItemInfo> getItemsWithAllChildren(String path) throws ItemNotFoundException;

    /**
     * Items of the named type (any type when null) whose path contains the query, ignoring case; those
     * under rootPath come first.
     */
    Collection<ItemInfo> suggestItems(String query, String type, String rootPath);

    /**
     * Adds version "version" of the item "name" in the workspace at parentPath, creating the item when it
     * is not there yet. Returns the id of the new version.
     */
    String addVersionedItem(String parentPath, String name, String version, String lifecycle, String typeId,
                            String versionTypeId, Map<String, Serializable> properties,
                            Map<String, Serializable> versionProperties)
        throws ItemExistsException, ItemNotFoundException;

    /** Deletes the items with these ids, or none of them when a policy refuses any. */
    void delete(List<String> itemIds) throws ItemNotFoundException, WPolicyException;
}
