/*
 * Serializable GXT bean holding a profile's identity and settings. Both maps are held by
 * reference, so changes made through a getter's result change the profile.
 */
package com.garletia.tcat.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.Map;

/**
 * Settings shared by the servers that use a profile: the workspace of files they get (fileset),
 * chosen versions by artifact id, and environment variables.
 */
public class ServerProfile implements Serializable, BeanModelTag {
    private String id;
    private String name;
    private String description;
    private String fileset;
    /**
     * Maps an artifact id to the version chosen for it; an artifact missing from the map has no
     * version set by this profile.
     */
    private Map<String, String> specifiedArtifactVersions;
    /**
     * Maps variable name to value, the same shape Server uses for its own environment.
     */
    private Map<String, String> environmentVariables;

    public ServerProfile() {
    }

    /**
     * Fills only id and name; description, fileset and both maps stay null until they are set.
     */
    public ServerProfile(String id, String name) {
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFileset() {
        return fileset;
    }

    public void setFileset(String fileset) {
        this.fileset = fileset;
    }

    public Map<String, String> getSpecifiedArtifactVersions() {
        return specifiedArtifactVersions;
    }

    public void setSpecifiedArtifactVersions(Map<String, String> specifiedArtifactVersions) {
        this.specifiedArtifactVersions = specifiedArtifactVersions;
    }

    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(Map<String, String> environmentVariables) {
        this.environmentVariables = environmentVariables;
    }
}
