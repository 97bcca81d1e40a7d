package org.mule.galaxy.repository.rpc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A repository item (workspace, artifact or artifact version) with the child items the call returned.
 */
public class ItemInfo implements Serializable {

    private String id;
    private String name;
    private String path;
    private String type;
    /**
     * Starts empty so getItems can be iterated without a null check.
     */
    private List<ItemInfo> items = new ArrayList<ItemInfo>();

    public ItemInfo() {
    }

    public ItemInfo(String id, String name, String path, String type) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The full path, e.g. "/Applications/orders.war/20240101-12:00"; "/" for the repository root. */
    public String getPath() {
        return path;
    }

    /** The name of the item's type (see {@link WType#getName()}). */
    public String getType() {
        return type;
    }

    /** The child items; empty when the call did not include them or there are none. */
    public List<ItemInfo> getItems() {
        // Returns the live list, not a copy; AbstractItemPanel reads it to fill its grid.
        return items;
    }
}
