package org.mule.galaxy.repository.rpc;

import java.io.Serializable;

/**
 * A type of repository item, e.g. "Workspace", "Artifact" or "Artifact Version".
 */
public class WType implements Serializable {

    private String id;
    /**
     * The name ItemInfo.getType carries, such as "Workspace", which ItemPanel compares against.
     */
    private String name;

    public WType() {
    }

    public WType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
