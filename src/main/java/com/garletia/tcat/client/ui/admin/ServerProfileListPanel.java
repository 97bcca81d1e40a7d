/*
 * Builds the server-profile administration page, which lists profiles in a grid and lets the user
 * filter, open, create, import and delete them. doShowPage asks the remote service for all
 * profiles and only builds the page in the success callback. showServerProfiles then wraps each
 * profile as a BeanModel and creates the store and checkbox selection model that the grid, filter
 * and delete flow all share. Because addServerProfile and getSelectedProfileIds use those two
 * fields, they need a completed load first. Deleting runs in order: read the checked ids, ask for
 * confirmation, call the service, and on success remove the checked rows from the store.
 */
package com.garletia.tcat.client.ui.admin;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Info;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.google.gwt.user.client.History;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.dto.ServerProfile;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.web.client.admin.AbstractAdministrationComposite;
import org.mule.galaxy.web.client.admin.AdministrationPanel;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.dialog.LightBox;
import org.mule.galaxy.web.client.ui.field.SearchStoreFilterField;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class ServerProfileListPanel extends AbstractAdministrationComposite {
    /**
     * Supplies both the remote service and the administration text constants used for the help
     * tip, tooltips and the delete prompt.
     */
    private final TcatModule module;
    /**
     * Replaced on every load; holds one BeanModel per profile and is read by the grid, the name
     * filter and the selection model.
     */
    private ListStore<BeanModel> store;
    private CheckBoxSelectionModel<BeanModel> selectionModel;

    public ServerProfileListPanel(AdministrationPanel adminPanel, TcatModule module) {
        super(adminPanel);
        this.module = module;
    }

    /**
     * The superclass work runs first, then the profile list is requested asynchronously; a failed
     * request is left to AbstractCallback, which is given adminPanel.
     */
    public void doShowPage() {
        super.doShowPage();
        module.getTcatService().getServerProfiles(new AbstractCallback<List<ServerProfile>>(adminPanel) {

            public void onCallSuccess(List<ServerProfile> profiles) {
                showServerProfiles(profiles);
            }

        });
    }

    /**
     * Wraps one profile with the same ServerProfile bean factory used for the full list, so the
     * new row reads the same properties ("id", "name", "description") as rows loaded from the
     * service.
     */
    public void addServerProfile(ServerProfile serverProfile) {
        final BeanModelFactory factory = BeanModelLookup.get().getFactory(ServerProfile.class);
        BeanModel model = factory.createModel(serverProfile);
        store.add(model);
    }
    /**
     * Builds a fresh content panel, store and selection model each time it runs, so the fields
     * always refer to the most recently loaded grid.
     */
    private void showServerProfiles(List<ServerProfile> profiles) {
        ContentPanel contentPanel = new FullContentPanel();

        contentPanel.setHeading("Server Profiles");
        contentPanel.setTopComponent(new InlineHelpPanel(module.getAdministrationConstants()
                .admin_ServerProfiles_Tip(), 21));

        final BeanModelFactory factory = BeanModelLookup.get().getFactory(ServerProfile.class);

        // One BeanModel is created for each profile in the list.
        List<BeanModel> list = factory.createModel(profiles); 
        store = new ListStore<BeanModel>();
        store.add(list);

        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();

        selectionModel = new CheckBoxSelectionModel<BeanModel>();
        // Binding ties the selection model to this store, so it sees rows that later leave the
        // store through delete.
        selectionModel.bind(store);
        // The checkbox column is added first, which puts the name column at index 1; the click
        // listener below depends on that position.
        columns.add(selectionModel.getColumn());
        // The column id "name" is also the property the filter reads and the column that
        // auto-expands to fill the remaining width.
        ColumnConfig nameConfig = new ColumnConfig("name", "Name", 250);
        nameConfig.setRenderer(new FauxLinkRenderer());
        columns.add(nameConfig);


        columns.add(new ColumnConfig("description", "Description", 400));


        final ColumnModel cm = new ColumnModel(columns);

        BasicGrid grid = new BasicGrid(store, cm);
        grid.setAutoExpandColumn("name");
        // Registered both as a plugin and as the selection model, so it handles clicks in its
        // checkbox column and also supplies the rows that delete reads.
        grid.addPlugin(selectionModel);
        grid.setSelectionModel(selectionModel);
        grid.addListener(Events.CellClick, new Listener<BaseEvent>() {

            public void handleEvent(BaseEvent be) {
                GridEvent ge = (GridEvent)be;
                // Only clicks in the name column navigate; for example, a click on the name in row
                // 2 takes the bean at store index 2 and pushes the history token
                // "server-profiles/" plus its id.
                if (ge.getColIndex() == 1) {
                    ServerProfile s = (ServerProfile)store.getAt(ge.getRowIndex()).getBean();
                    History.newItem("server-profiles/" + s.getId());
                }

            }
        });

        SearchStoreFilterField<BeanModel> filter = new SearchStoreFilterField<BeanModel>() {

            @Override
            protected boolean doSelect(Store<BeanModel> store,
                                       BeanModel parent,
                                       BeanModel record,
                                       String property,
                                       String filter) {

                String name = record.get("name");
                name = name.toLowerCase();

                return name.indexOf(filter.toLowerCase()) != -1;
            }
        };
        filter.bind(store);

        ToolbarButtonBar toolbar = new ToolbarButtonBar();
        toolbar.add(filter);
        toolbar.add(new FillToolItem());

        // Pushes the history token "server-profiles/new" rather than opening a dialog.
        ToolbarButton newButton = createToolbarHistoryButton("New", "server-profiles/new");
        newButton.setToolTip(module.getAdministrationConstants().admin_ServerProfiles_New());
        toolbar.add(newButton);

        ToolbarButton importFileButton = new ToolbarButton("Import From File");
        importFileButton.setToolTip(module.getAdministrationConstants()
                .admin_ServerProfiles_Import_File());
        // Opens the file-import form in a LightBox.
        importFileButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {

            @Override
            public void componentSelected(ToolbarButtonEvent ce) {
                addImportServerFromFileProfile();
            }
        });
        toolbar.add(importFileButton);


        ToolbarButton importUrlButton = new ToolbarButton("Import From URL");
        importUrlButton.setToolTip(module.getAdministrationConstants()
                .admin_ServerProfiles_Import_URL());
        // Opens the URL-import form in a LightBox.
        importUrlButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {

            @Override
            public void componentSelected(ToolbarButtonEvent ce) {
                addImportServerFromURLProfile();
            }
        });
        toolbar.add(importUrlButton);

        ToolbarButton deleteButton = new ToolbarButton("Delete");
        deleteButton.setToolTip(module.getAdministrationConstants().admin_ServerProfiles_Delete());
        deleteButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {

            @Override
            public void componentSelected(ToolbarButtonEvent ce) {
                // Selected rows leave the grid only once the delete has succeeded.
                confirmDelete(getSelectedProfileIds(false));
            }
        });
        toolbar.add(deleteButton);


        contentPanel.add(toolbar);
        contentPanel.add(grid);

        // panel comes from the superclass and receives the finished page.
        panel.add(contentPanel);
    }

    /**
     * The ids are captured when Delete is clicked and passed unchanged to the service if the user
     * confirms.
     */
    private void confirmDelete(final List<String> ids) {
        Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {

            public void handleEvent(MessageBoxEvent ce) {
                Button btn = ce.getButtonClicked();
                // Only the button whose item id is "yes" starts the delete; any other button
                // leaves the grid and server untouched.
                if ("yes".equals(btn.getItemId())) {
                    doDelete(ids);
                }

            }
        };

        MessageBox.confirm("Confirm",
                           module.getAdministrationConstants().admin_AddServerProfile_Delete(),
                           l);
    }

    /**
     * Success reports that deletion has started and takes the selected rows out of the grid.
     */
    private void doDelete(final List<String> ids) {
        module.getTcatService().deleteServerProfiles(ids, new AbstractCallback<Void>(adminPanel) {
            public void onCallSuccess(Void result) {
                Info.display("Status:", "Server profiles are being deleted...");
                // Passing true removes whichever rows are checked when the reply arrives, and the
                // returned id list is ignored.
                getSelectedProfileIds(true);

            }

            // Runs the inherited failure handling first, then shows the exception message on the
            // administration panel.
            public void onCallFailure(Throwable caught) {
                super.onFailure(caught);
                adminPanel.setMessage("Error deleting server profiles: " + caught.getMessage());
            }

        });
    }

    /**
     * Reads the "id" property of each checked row in selection order; with remove set, each row is
     * also taken out of the store. No selection gives an empty list.
     */
    protected List<String> getSelectedProfileIds(boolean remove) {
        List<BeanModel> selected = selectionModel.getSelectedItems();

        List<String> ids = new ArrayList<String>();
        for (BeanModel profile : selected) {
            ids.add((String)profile.get("id"));
            if (remove) {
                store.remove(profile);
            }
        }

        return ids;
    }

    private void addImportServerFromFileProfile() {
        // The form is given this panel as well as the module, so it holds a reference back to the
        // list.
        LightBox popup = new LightBox(new ImportServerProfileFromFileForm(module, this));
        popup.show();
    }

    private void addImportServerFromURLProfile() {
        LightBox popup = new LightBox(new ImportServerProfileFromURLForm(module, this));
        popup.show();
    }
}
