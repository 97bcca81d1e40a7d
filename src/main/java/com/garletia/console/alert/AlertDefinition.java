package com.garletia.console.alert;

import java.io.Serializable;
import java.util.Map;

/**
 * A stored alert: its name, the id of its type, the server or server group it watches and the
 * type-specific settings in its properties (e.g. "jmx.threshold").
 */
public class AlertDefinition implements Serializable {
    /**
     * Null until the alert is stored; AlertForm then titles it "New Alert" and offers no Delete
     * button.
     */
    private String id;
    private String name;
    private String type;
    private String serverId;
    private String serverName;
    private String groupId;
    private String groupName;
    private Map<String, String> properties;

    /**
     * GWT RPC needs the no-argument constructor.
     */
    public AlertDefinition() {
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

    /** The id of the alert's AlertDefinitionType. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /** Type-specific settings; null for an alert that has none yet. */
    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        // The caller's map is kept, not copied, so its later changes show here.
        this.properties = properties;
    }
}
