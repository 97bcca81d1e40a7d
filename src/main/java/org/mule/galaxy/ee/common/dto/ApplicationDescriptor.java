/*
 * A serializable bean for one web application of a deployment, holding its id, name, version and
 * path. BeanModelTag lets GXT wrap it as model data for its stores and widgets.
 */
package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * A web application of a deployment: the repository item version it comes from.
 */
public class ApplicationDescriptor implements Serializable, BeanModelTag {
    private String id;
    private String name;
    private String version;
    private String path;

    public ApplicationDescriptor() {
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Widgets that render this object as text show its name; that text is null while no name is
     * set.
     */
    @Override
    public String toString() {
        return name;
    }
}
