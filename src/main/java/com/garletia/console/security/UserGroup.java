/*
 * Serializable group record passed over RPC between the group pages and GroupService; a null id
 * marks a group not yet stored, which saveGroup then adds.
 */
package com.garletia.console.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A user group: a name and the permissions (e.g. "SERVER_VIEW") its members get.
 */
public class UserGroup implements Serializable {
    private String id;
    private String name;
    /**
     * Starts empty, so a new group's permission lookups in the form work before any are set.
     */
    private List<String> permissions = new ArrayList<String>();

    public UserGroup() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }
}
