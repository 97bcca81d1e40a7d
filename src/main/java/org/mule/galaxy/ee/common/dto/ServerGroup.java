/*
 * A serializable bean for a named server group with a server count and optional child groups,
 * forming a tree. Identity follows the id and sort order follows the name, so two groups with the
 * same name but different ids are unequal yet sort together.
 */
package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.List;

/**
 * A named group of servers, possibly with child groups. Groups are equal when their ids are;
 * they sort by name.
 */
public class ServerGroup implements Serializable, BeanModelTag, Comparable<ServerGroup> {
    private String id;
    private String name;
    private int serverCount;
    /**
     * Null unless it is set; a leaf group may have null here rather than an empty list.
     */
    private List<ServerGroup> children;

    public ServerGroup() {
    }

    public ServerGroup(String id, String name) {
        this.id = id;
        this.name = name;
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

    public int getServerCount() {
        return serverCount;
    }

    public void setServerCount(int serverCount) {
        this.serverCount = serverCount;
    }

    public List<ServerGroup> getChildren() {
        return children;
    }

    public void setChildren(List<ServerGroup> children) {
        this.children = children;
    }

    /**
     * Both names must be non-null. Example: "alpha" sorts before "Beta" because case is ignored; a
     * case-sensitive comparison would put "Beta" first.
     */
    public int compareTo(ServerGroup o) {
        return name.compareToIgnoreCase(o.name);
    }

    @Override
    public boolean equals(Object o) {
        // A group without an id equals only itself, even when another group also has no id.
        return o instanceof ServerGroup && (id == null ? o == this : id.equals(((ServerGroup) o).id));
    }

    @Override
    public int hashCode() {
        // All groups without an id share the hash 0, which agrees with equals.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
