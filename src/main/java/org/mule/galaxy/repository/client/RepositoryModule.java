package org.mule.galaxy.repository.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Widget;

import org.mule.galaxy.repository.client.item.ArtifactPanel;
import org.mule.galaxy.repository.client.item.ItemPanel;
import org.mule.galaxy.repository.client.item.WorkspacePanel;
import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.repository.rpc.RegistryService;
import org.mule.galaxy.repository.rpc.RegistryServiceAsync;
import org.mule.galaxy.web.client.Galaxy;
import org.mule.galaxy.web.client.GalaxyModule;
import org.mule.galaxy.web.client.PageInfo;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;

/**
 * The repository module: the Repository tab (for users with READ_ITEM), where workspaces, artifacts and
 * their versions are browsed and deleted, and the registry service other modules use.
 */
public class RepositoryModule implements GalaxyModule {

    protected Galaxy galaxy;
    protected MenuPanel repositoryMenuPanel;
    private int repositoryTab;
    private RegistryServiceAsync registryService;

    /**
     * Creates the Repository tab and its pages: "browse" shows the root, "browse/a/b" the item at "/a/b".
     */
    public void initialize(Galaxy galaxy) {
        this.galaxy = galaxy;
        // Without READ_ITEM the module adds no tab and no pages, and repositoryMenuPanel stays
        // null.
        if (!galaxy.hasPermission("READ_ITEM")) {
            return;
        }
        galaxy.getPageManager().createTab("Repository", "browse",
                                          "Browse the workspaces, applications and versions in the repository.",
                                          "TAB_HEADER_REPOSITORY_ID");
        repositoryMenuPanel = new MenuPanel();
        repositoryMenuPanel.setId("repositoryTabBody");
        // One item panel serves both pages, so moving between "browse" and "browse/a" keeps the
        // same widget and only changes its parameters.
        ItemPanel itemPanel = new ItemPanel(this, repositoryMenuPanel);
        addPage("browse", itemPanel);
        addPage("browse/*", itemPanel);
    }

    private void addPage(String token, final ItemPanel itemPanel) {
        // The tab index is read now, so setRepositoryTab only affects pages added after it. Each
        // PageInfo calls createInstance once, and both return the same menu panel.
        galaxy.getPageManager().addPage(new PageInfo(token, repositoryTab) {
            public Widget createInstance() {
                repositoryMenuPanel.setMain(itemPanel);
                return repositoryMenuPanel;
            }
        });
    }

    /** The index of the Repository tab among the tabs; its pages are shown there. */
    public void setRepositoryTab(int tabIndex) {
        this.repositoryTab = tabIndex;
    }

    public RegistryServiceAsync getRegistryService() {
        // Created on first use and then reused; the entry point is relative to the module's base
        // URL.
        if (registryService == null) {
            registryService = (RegistryServiceAsync) GWT.create(RegistryService.class);
            ((ServiceDefTarget) registryService).setServiceEntryPoint(GWT.getModuleBaseURL() + "../handler/registry.rpc");
        }
        return registryService;
    }

    /** Makes the panel that shows a workspace (or the root) inside the item panel. */
    public WorkspacePanel createWorkspacePanel(ItemInfo info, ItemPanel itemPanel) {
        return new WorkspacePanel(galaxy, repositoryMenuPanel, info, itemPanel);
    }

    /** Makes the panel that shows an artifact and its versions inside the item panel. */
    public ArtifactPanel createArtifactPanel(ItemInfo info, ItemPanel itemPanel) {
        return new ArtifactPanel(galaxy, repositoryMenuPanel, info, itemPanel);
    }
}
