/*
 * Pairs a Server with the errors its deployment produced, as a serializable GXT bean.
 */
package com.garletia.tcat.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.garletia.tcat.Server;

import java.io.Serializable;
import java.util.Map;

/**
 * Outcome of a deployment version on one server: error messages by application id.
 */
public class ServerDeploySummary implements Serializable, BeanModelTag {
    private Server server;
    /**
     * Keys are application ids and values are error text; an application absent from the map has
     * no error recorded for this server.
     */
    private Map<String, String> artifactErrors;

    public ServerDeploySummary() {
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    public Map<String, String> getArtifactErrors() {
        return artifactErrors;
    }

    public void setArtifactErrors(Map<String, String> artifactErrors) {
        this.artifactErrors = artifactErrors;
    }
}
