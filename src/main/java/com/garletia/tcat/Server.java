/*
 * Extends the shared server record with the agent URL, host names, groups, the profile in use and
 * an environment map. Identity rests only on the inherited id, so two instances built separately
 * with the same id compare equal and collapse into one in sets and map keys. Lists and maps are
 * held by reference, so changes made through a getter's result change this server.
 */
package com.garletia.tcat;

import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.AbstractServer;
import org.mule.galaxy.ee.common.dto.ServerGroup;

/**
 * A Tomcat server managed by the console. type is its Tomcat version, agentUrl the URL of its Tcat
 * agent. Servers are equal when their ids are.
 */
public class Server extends AbstractServer {
    private String type;
    private List<String> hosts;
    private String agentUrl;
    private List<ServerGroup> groups;
    private String profileId;
    private String profileName;
    private Map<String, String> environmentVariables;

    public Server() {
    }

    /**
     * Sets id and name through the inherited setters and leaves every other field null.
     */
    public Server(String id, String name) {
        setId(id);
        setName(name);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    public String getAgentUrl() {
        return agentUrl;
    }

    public void setAgentUrl(String agentUrl) {
        this.agentUrl = agentUrl;
    }

    public List<ServerGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<ServerGroup> groups) {
        this.groups = groups;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(Map<String, String> environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    @Override
    public boolean equals(Object o) {
        // With an id, only ids are compared and every other field is ignored, e.g. new Server("7",
        // "a") equals new Server("7", "b"); without an id, an instance equals only itself, so two
        // unsaved servers never match.
        return o instanceof Server && (getId() == null ? o == this : getId().equals(((Server) o).getId()));
    }

    @Override
    public int hashCode() {
        // Agrees with equals: a null id hashes to 0. Changing the id after the server is placed in
        // a HashSet or used as a HashMap key leaves it in the wrong bucket.
        return getId() == null ? 0 : getId().hashCode();
    }
}
