/*
 * Builds, in the constructor, a grid of an item's direct children from ItemInfo.getItems(). The
 * grid has a checkbox column, a name column that can link to each child's page, and a type column,
 * with a Delete button in the toolbar. Checking rows enables the button; clicking it asks for
 * confirmation, then sends the checked ids to the registry service that the ItemPanel supplies. On
 * success the ItemPanel reloads, which replaces this panel with a new one. A policy refusal is
 * turned into the MenuPanel's message, and other failures get AbstractCallback's default handling.
 */
package org.mule.galaxy.repository.client.item;

import com.extjs.gxt.ui.client.data.BaseModelData;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.ui.Hyperlink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.repository.rpc.WApprovalMessage;
import org.mule.galaxy.repository.rpc.WPolicyException;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * Lists the children of a repository item in a grid and deletes the checked ones. A delete that a policy
 * refuses goes to {@link #handlePolicyFailures(Throwable, WPolicyException)}.
 */
public abstract class AbstractItemPanel extends ContentPanel {

    /**
     * Where delete errors and policy refusals appear; its message is cleared before each delete.
     */
    private final MenuPanel menuPanel;
    /**
     * The page this panel sits in: it supplies the registry service and is refreshed after a
     * successful delete.
     */
    private final ItemPanel itemPanel;
    /**
     * Set as the grid's selection model and plugin, and also gives the grid its first (checkbox)
     * column; confirmDelete reads the checked rows from it.
     */
    private final CheckBoxSelectionModel<ModelData> selectionModel = new CheckBoxSelectionModel<ModelData>();

    /**
     * @param nameHeader the header of the children's name column
     * @param browsable  whether each child's name links to its own page
     */
    protected AbstractItemPanel(MenuPanel menuPanel, ItemInfo info, ItemPanel itemPanel, String heading,
                                String nameHeader, boolean browsable) {
        this.menuPanel = menuPanel;
        this.itemPanel = itemPanel;
        setHeading(heading);
        setAutoHeight(true);

        // One model per child, keyed id, name, path and type; the columns read name and type, and
        // confirmDelete reads id. With no children the store stays empty and the grid shows its
        // empty text.
        ListStore<ModelData> store = new ListStore<ModelData>();
        for (ItemInfo child : info.getItems()) {
            ModelData model = new BaseModelData();
            model.set("id", child.getId());
            model.set("name", child.getName());
            model.set("path", child.getPath());
            model.set("type", child.getType());
            store.add(model);
        }

        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
        columns.add(selectionModel.getColumn());
        ColumnConfig name = new ColumnConfig("name", nameHeader, 300);
        // ArtifactPanel passes false, so version names are plain text; WorkspacePanel passes true.
        if (browsable) {
            name.setRenderer(new GridCellRenderer<ModelData>() {
                public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex,
                                     ListStore<ModelData> store, Grid<ModelData> grid) {
                    return new Hyperlink((String) model.get("name"), "browse" + model.get("path"));
                }
            });
        }
        columns.add(name);
        columns.add(new ColumnConfig("type", "Type", 150));

        Grid<ModelData> grid = new Grid<ModelData>(store, new ColumnModel(columns));
        grid.setSelectionModel(selectionModel);
        grid.addPlugin(selectionModel);
        grid.setAutoHeight(true);
        // The name column takes whatever width the other columns leave.
        grid.setAutoExpandColumn("name");
        grid.getView().setEmptyText("There are no items here.");
        add(grid);

        final Button deleteButton = new Button("Delete", new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent ce) {
                confirmDelete();
            }
        });
        // Starts disabled because nothing is checked yet; the listener below enables it while at
        // least one row is checked.
        deleteButton.setEnabled(false);
        selectionModel.addSelectionChangedListener(new SelectionChangedListener<ModelData>() {
            public void selectionChanged(SelectionChangedEvent<ModelData> se) {
                deleteButton.setEnabled(se.getSelection().size() > 0);
            }
        });
        ToolBar toolBar = new ToolBar();
        toolBar.add(deleteButton);
        setTopComponent(toolBar);
    }

    private void confirmDelete() {
        // The ids are copied when Delete is clicked, so the count in the question and the ids
        // deleted stay the same even if the checks change while the box is open.
        final List<String> ids = new ArrayList<String>();
        for (ModelData model : selectionModel.getSelectedItems()) {
            ids.add((String) model.get("id"));
        }
        MessageBox.confirm("Delete", "Are you sure you want to delete the " + ids.size() + " selected item(s)?",
                           new Listener<MessageBoxEvent>() {
                               public void handleEvent(MessageBoxEvent be) {
                                   // Any button other than Yes leaves the items untouched.
                                   if (Dialog.YES.equals(be.getButtonClicked().getItemId())) {
                                       delete(ids);
                                   }
                               }
                           });
    }

    private void delete(List<String> ids) {
        // Drops any earlier message so that only this delete's outcome is shown.
        menuPanel.clearErrorMessage();
        itemPanel.getRegistryService().delete(ids, new AbstractCallback<Void>(menuPanel) {
            public void onCallSuccess(Void result) {
                // Reloading rebuilds the page, replacing this panel with one built from the fresh
                // list of children.
                itemPanel.refresh();
            }

            public void onCallFailure(Throwable caught) {
                // A policy refusal is shown as per-item reasons, not as a generic error.
                // Qualifying the call with AbstractItemPanel.this sends it to the outer panel, so
                // a subclass override of handlePolicyFailures takes effect.
                if (caught instanceof WPolicyException) {
                    AbstractItemPanel.this.handlePolicyFailures(caught, (WPolicyException) caught);
                } else {
                    super.onCallFailure(caught);
                }
            }
        });
    }

    /**
     * Shows why a policy refused the delete: one line per item and reason, e.g.
     * "/Applications/orders.war: USED_IN_DEPLOYMENT [42, orders]".
     */
    protected void handlePolicyFailures(Throwable caught, WPolicyException ex) {
        StringBuilder text = new StringBuilder("The selected item(s) could not be deleted because:");
        // Entries come in the map's iteration order, and each message adds its own sentence, so an
        // item refused for two reasons appears twice.
        for (Map.Entry<ItemInfo, Collection<WApprovalMessage>> e : ex.getPolicyFailures().entrySet()) {
            for (WApprovalMessage message : e.getValue()) {
                text.append(' ').append(e.getKey().getPath()).append(": ").append(message.getMessage());
                // Parameters print in the list's toString form, e.g. [42, orders]; with none, the
                // sentence ends right after the message key.
                if (!message.getParameters().isEmpty()) {
                    text.append(' ').append(message.getParameters());
                }
                text.append('.');
            }
        }
        // All reasons go out together as one message in the menu panel.
        menuPanel.setMessage(text.toString());
    }
}
