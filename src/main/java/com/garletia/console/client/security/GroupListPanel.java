/*
 * Builds the group list page. Each showing fetches all groups over RPC, and when they arrive the
 * page content is replaced by a fresh panel with a toolbar and a grid. Each group becomes one grid
 * row, with its permissions joined into a single text cell. Clicking a name, or the New button,
 * moves browser history to the group's form or an empty one, so navigation runs through history
 * tokens.
 */
package com.garletia.console.client.security;

import com.extjs.gxt.ui.client.data.BaseModelData;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.google.gwt.user.client.History;
import com.garletia.console.security.UserGroup;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.web.client.admin.AbstractAdministrationComposite;
import org.mule.galaxy.web.client.admin.AdministrationPanel;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * Admin page `groups`: the user groups with the permissions each grants; a name opens the group's
 * form and "New" an empty one.
 */
public class GroupListPanel extends AbstractAdministrationComposite {

    public GroupListPanel(AdministrationPanel adminPanel) {
        super(adminPanel);
    }

    /**
     * Fetches the groups again on every showing.
     */
    public void doShowPage() {
        super.doShowPage();
        // The grid is built only in this callback, so the earlier content stays until the reply
        // arrives; only success is handled here.
        GroupService.Util.getInstance().getGroups(new AbstractCallback<List<UserGroup>>(adminPanel) {
            public void onCallSuccess(List<UserGroup> groups) {
                showGroups(groups);
            }
        });
    }

    private void showGroups(List<UserGroup> groups) {
        ContentPanel contentPanel = new FullContentPanel();
        contentPanel.setHeading("User Groups");

        ToolbarButtonBar toolbar = new ToolbarButtonBar();
        toolbar.add(new FillToolItem());
        toolbar.add(createToolbarHistoryButton("New", "groups/new"));
        contentPanel.add(toolbar);

        final ListStore<ModelData> store = new ListStore<ModelData>();
        for (UserGroup group : groups) {
            ModelData model = new BaseModelData();
            // The id has no column but stays in the row, where the click listener reads it to
            // build the history token.
            model.set("id", group.getId());
            model.set("name", group.getName());
            // A comma goes only before the second and later entries: ["A", "B"] gives "A, B", and
            // an empty list gives "".
            StringBuilder permissions = new StringBuilder();
            for (String permission : group.getPermissions()) {
                permissions.append(permissions.length() > 0 ? ", " : "").append(permission);
            }
            model.set("permissions", permissions.toString());
            store.add(model);
        }

        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
        ColumnConfig name = new ColumnConfig("name", "Name", 200);
        name.setRenderer(new FauxLinkRenderer());
        columns.add(name);
        columns.add(new ColumnConfig("permissions", "Permissions", 500));

        BasicGrid<ModelData> grid = new BasicGrid<ModelData>(store, new ColumnModel(columns));
        grid.setId("GROUPS_GRID_ID");
        grid.setAutoExpandColumn("permissions");
        grid.addListener(Events.CellClick, new Listener<GridEvent<ModelData>>() {
            public void handleEvent(GridEvent<ModelData> ge) {
                // Column 0 is the name column with the link look, so clicks on the permissions
                // cell do nothing; the row index indexes the same store the grid shows.
                if (ge.getColIndex() == 0) {
                    History.newItem("groups/" + store.getAt(ge.getRowIndex()).get("id"));
                }
            }
        });
        contentPanel.add(grid);

        // Clearing first drops the grid of an earlier showing, so repeated visits do not stack
        // panels.
        panel.clear();
        panel.add(contentPanel);
    }
}
