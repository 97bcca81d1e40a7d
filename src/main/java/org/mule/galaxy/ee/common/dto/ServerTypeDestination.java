/*
 * Plain serializable bean that carries one suggestion target between server and browser;
 * BeanModelTag lets GXT wrap it as a BeanModel, so its getters become model properties.
 */
package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * A deployment target offered by the server suggest box: a server or a server group.
 */
public class ServerTypeDestination implements Serializable, BeanModelTag {
    private String id;
    private String name;
    /**
     * The group flag is set only through setGroup, because the two-argument constructor leaves it
     * false.
     */
    private boolean group;

    public ServerTypeDestination() {
    }

    public ServerTypeDestination(String id, String name) {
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

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
}
