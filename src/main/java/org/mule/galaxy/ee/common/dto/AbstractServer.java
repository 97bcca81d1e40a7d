package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * Base of the managed server DTOs: id, name and the result of the last health check.
 */
public abstract class AbstractServer implements Serializable, BeanModelTag {
    /**
     * BeanModelTag lets GXT stores read these beans through their getters, and Serializable lets
     * them cross GWT RPC.
     */
    private String id;
    private String name;
    private ServerHealth health;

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

    public ServerHealth getHealth() {
        return health;
    }

    public void setHealth(ServerHealth health) {
        this.health = health;
    }
}
