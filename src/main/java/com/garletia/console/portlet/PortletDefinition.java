package com.garletia.console.portlet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.dto.ChartDefinition;

/**
 * A portlet on a user's dashboard as stored by the dashboard service: its type, the server or
 * server groups it shows, and for chart portlets the chart's definition.
 */
public class PortletDefinition implements Serializable {

    private String id;
    private String type;
    private String serverId;
    /**
     * Starts as an empty list, which means all servers.
     */
    private List<String> serverGroupIds = new ArrayList<String>();
    private ChartDefinition chartDefinition;

    public PortletDefinition() {
    }

    /**
     * For a new portlet: the id, server and chart stay unset until their setters are called.
     */
    public PortletDefinition(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    /**
     * @return the groups whose servers the portlet shows; empty means all servers.
     */
    public List<String> getServerGroupIds() {
        // The live list is returned, so changes made to it change this definition.
        return serverGroupIds;
    }

    public void setServerGroupIds(List<String> serverGroupIds) {
        // Replaces the list itself; an empty list again means all servers.
        this.serverGroupIds = serverGroupIds;
    }

    public ChartDefinition getChartDefinition() {
        return chartDefinition;
    }

    public void setChartDefinition(ChartDefinition chartDefinition) {
        this.chartDefinition = chartDefinition;
    }
}
