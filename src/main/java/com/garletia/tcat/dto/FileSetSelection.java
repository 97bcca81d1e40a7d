/*
 * Serializable, GXT-taggable selection of a repository artifact, the versions offered for it and
 * the chosen version string.
 */
package com.garletia.tcat.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.List;

import org.mule.galaxy.repository.rpc.ItemInfo;

public class FileSetSelection implements Serializable, BeanModelTag {

    private ItemInfo artifact;
    private List<ItemInfo> versions;
    private String selectedVersion;


    public FileSetSelection() {
    }

    /**
     * The item is stored as artifact, and the versions list is kept by reference.
     */
    public FileSetSelection(final ItemInfo item, final List<ItemInfo> versions,
                            final String selectedVersion) {
        this.artifact = item;
        this.versions = versions;
        this.selectedVersion = selectedVersion;
    }


    public String getSelectedVersion() {
        return selectedVersion;
    }

    public void setSelectedVersion(final String selectedVersion) {
        this.selectedVersion = selectedVersion;
    }

    public ItemInfo getArtifact() {
        return artifact;
    }


    public void setArtifact(final ItemInfo artifact) {
        this.artifact = artifact;
    }


    public List<ItemInfo> getVersions() {
        return versions;
    }


    public void setVersions(final List<ItemInfo> versions) {
        this.versions = versions;
    }


    /**
     * Stores the given id as selectedVersion and leaves artifact and versions null.
     */
    public FileSetSelection(String id) {
        selectedVersion = id;
    }



}
