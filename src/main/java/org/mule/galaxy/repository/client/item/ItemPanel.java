/*
 * Turns the parameters of a "browse/..." token into an item path, then fetches that item with its
 * children from the registry service. It then rebuilds its FlowPanel with a row of path links
 * followed by a workspace or artifact panel made by the RepositoryModule. The path is kept in a
 * field, so refresh, which AbstractItemPanel also calls after a delete, reloads the same item. A
 * missing item clears the panel and shows a message instead.
 */
package org.mule.galaxy.repository.client.item;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHyperlink;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;

import org.mule.galaxy.repository.client.RepositoryModule;
import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.repository.rpc.RegistryServiceAsync;
import org.mule.galaxy.web.client.ui.panel.AbstractShowable;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

/**
 * The Repository tab's page: shows the item whose path the history token names ("browse" is the root,
 * "browse/Applications" the workspace "/Applications"), with a path of links back up, through the
 * module's workspace or artifact panel.
 */
public class ItemPanel extends AbstractShowable {

    private final RepositoryModule module;
    private final MenuPanel menuPanel;
    private final FlowPanel panel = new FlowPanel();
    /**
     * The root until the first showPage; refresh always reloads whatever path is stored here.
     */
    private String path = "/";

    public ItemPanel(RepositoryModule module, MenuPanel menuPanel) {
        this.module = module;
        this.menuPanel = menuPanel;
        initWidget(panel);
    }

    @Override
    public void showPage(List<String> params) {
        super.showPage(params);
        StringBuilder p = new StringBuilder();
        // A null or empty list gives the root. Empty segments are skipped, so "browse//a" still
        // means "/a".
        if (params != null) {
            for (String param : params) {
                if (param.length() > 0) {
                    p.append('/').append(param);
                }
            }
        }
        // Example: the parameters ["Applications", "orders.war"] give "/Applications/orders.war",
        // while no usable parameters give "/".
        path = p.length() == 0 ? "/" : p.toString();
        refresh();
    }

    /** Reloads the shown item, e.g. after some of its children were deleted. */
    public void refresh() {
        getRegistryService().getItem(path, new AbstractCallback<ItemInfo>(menuPanel) {
            public void onCallSuccess(ItemInfo info) {
                // The old content is dropped only once the new item has arrived, so the page keeps
                // showing until then.
                panel.clear();
                panel.add(createPathLinks(info.getPath()));
                // Any type other than "Workspace", including an artifact version, gets an artifact
                // panel.
                if ("Workspace".equals(info.getType())) {
                    panel.add(module.createWorkspacePanel(info, ItemPanel.this));
                } else {
                    panel.add(module.createArtifactPanel(info, ItemPanel.this));
                }
            }

            public void onCallFailure(Throwable caught) {
                // An unknown path leaves an empty page with a message naming the path; every other
                // failure gets AbstractCallback's default handling.
                if (caught instanceof ItemNotFoundException) {
                    panel.clear();
                    menuPanel.setMessage("There is no item at " + path + ".");
                } else {
                    super.onCallFailure(caught);
                }
            }
        });
    }

    public RegistryServiceAsync getRegistryService() {
        return module.getRegistryService();
    }

    private Widget createPathLinks(String itemPath) {
        FlowPanel links = new FlowPanel();
        links.setStyleName("repository-path");
        links.add(new InlineHyperlink("Repository", "browse"));
        String token = "browse";
        // The leading slash yields an empty first segment, which is skipped. "/" yields no
        // segments, so the root shows only "Repository". For "/Applications/orders.war" the links
        // go to "browse/Applications" and then "browse/Applications/orders.war".
        for (String name : itemPath.split("/")) {
            if (name.length() > 0) {
                token += "/" + name;
                links.add(new InlineLabel(" / "));
                links.add(new InlineHyperlink(name, token));
            }
        }
        return links;
    }
}
