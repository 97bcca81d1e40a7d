/*
 * Builds the admin page that creates or edits a server profile and sends it to the server.
 * showPage decides between a blank profile and one fetched through the TCAT service, and either
 * path ends in renderMainPanel, which builds the name, description, id and workspace fields, the
 * workspace file grid with per-artifact version pickers, the environment-variable grid and the
 * action buttons. The widgets and their listeners all write into the shared serverProfile and
 * localArtifactMap, which save copies back before calling saveServerProfile. renderMainPanel must
 * run before save, delete or createFilesetGrid, since it creates the fields, factory and map they
 * use.
 */
package com.garletia.tcat.client.ui.admin;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.data.BaseModelData;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.ButtonBar;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.form.Validator;
import com.extjs.gxt.ui.client.widget.grid.CellEditor;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.EditorGrid;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.grid.GridSelectionModel;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.garletia.tcat.EnvironmentVariable;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.util.TcatUIUtil;
import com.garletia.tcat.client.widget.TcatRegistryOracle;
import com.garletia.tcat.dto.ServerProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.web.client.Galaxy;
import org.mule.galaxy.ee.web.client.util.FileRowImageRenderer;
import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.repository.rpc.RegistryServiceAsync;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.AbstractErrorShowingComposite;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.validator.FieldNotEmptyValidator;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * Administrators can edit and save ServerProfiles
 */
public class ServerProfileForm extends AbstractErrorShowingComposite {

	
	/**
	 * Used after cancel, a successful save and a successful delete to go back to the
	 * "server-profiles" page with a status message.
	 */
	private Galaxy galaxy;
	/**
	 * Receives the errors from every service callback here: the MenuPanel passed in when there is
	 * one, otherwise this composite.
	 */
	private ErrorPanel errorPanel;
	/**
	 * Set by showPage before rendering; it chooses the title, the help tip, whether the grid is
	 * filled from the profile, and whether Save and Publish, Export and Delete appear.
	 */
	private boolean newItem;
    /**
     * Root widget; showPage clears it and renderMainPanel adds one new content panel each time.
     */
    private FlowPanel panel;
    /**
     * Profile being edited: a new empty one for "new", otherwise the one returned by
     * getServerProfile; listeners and save change it in place.
     */
    private ServerProfile serverProfile;
    // content
    private TextField<String> nameTB;
    private TextField<String> idTB;
    /**
     * Workspace picker whose items carry their path under the "fullPath" key.
     */
    private ComboBox<ModelData> filesetTB;
    private Button saveButton;
    private Button saveAndPublishButton;
    private Button cancelButton;
    private Button deleteProfileButton;
    /**
     * One BeanModel per EnvironmentVariable row; save reads all of them back into a name-to-value
     * map.
     */
    private ListStore<BeanModel> envStore;
    private EditorGrid<BeanModel> envGrid;
    /**
     * Created in renderMainPanel before createEnvironmentGrid runs, because that grid and the Add
     * Variable button both build models with it.
     */
    private BeanModelFactory envFactory;
    /**
     * Enabled only while a row of the environment grid is selected.
     */
    private ToolbarButton delPropBtn;
    private ToolbarButton newPropBtn;
   
    private TextArea descriptionTB;
    /**
     * Holds the file grid for the chosen workspace; showPage and createFilesetGrid both clear it
     * before it is filled again.
     */
    private SimplePanel filesetPanel;
    /**
     * Maps an artifact item id to the version id picked in its combo; it is recreated for each new
     * file grid, so picks made before a workspace change are dropped.
     */
    private Map<String, String> localArtifactMap;

    /**
     * Source of the TCAT and registry services and of the tooltip and help texts.
     */
    private final TcatModule tcatModule;

    /**
     * Builds only empty containers; the form content appears later, when showPage is called.
     */
    public ServerProfileForm(MenuPanel applicationPanel, TcatModule tcatModule) {
    	// carry over TCAT specifics
    	this.tcatModule = tcatModule;
    	// galaxy handlers
    	this.galaxy =tcatModule.getGalaxy();
    	// carry parent error panel (if exists) to the child
    	this.errorPanel = (applicationPanel != null ? applicationPanel : this);
        // data structures and panels
    	this.filesetPanel = new SimplePanel();
    	// layers
    	this.panel = new FlowPanel();
    	// Registers the flow panel as this composite's widget, so everything rendered later has to
    	// be added to panel.
    	initWidget(panel);
    }

    /**
     * Called every time someone goes to the administration*add or administration*edit link.
     */
    public void showPage(List<String> params) {
        // The superclass handling runs first, and then the page is rebuilt from scratch, so a
        // repeated visit does not stack a second form.
        super.showPage(params);
        // clean
        panel.clear();
        // Without this the file grid of the previous profile would stay visible until a new one
        // loads.
        filesetPanel.clear();
        // With no parameters, nothing is rendered and the page stays empty.
        if (params.size() > 0) {
            // grab the id
        	String param = params.get(0);
            // The first parameter is either the literal "new" or the id of an existing profile.
            if ("new".equals(param)) {
                newItem = true;
                serverProfile = new ServerProfile();
                renderMainPanel();
            } else {
                newItem = false;
                // Renders nothing yet; the panel stays empty until the fetch returns, and newItem
                // is set first so the title is right when it does.
                fetchItem(param);
            }
        }
    }

    /**
     * Fetch the ServerProfile and then render the main panel.
     */
    protected void fetchItem(String id) {
    	// The form is rendered only from the success callback; on failure the error goes to
    	// errorPanel and the page stays blank.
    	tcatModule.getTcatService().getServerProfile(id,
                new AbstractCallback<ServerProfile>(errorPanel) {
                    public void onCallSuccess(ServerProfile profile) {
                        serverProfile = profile;
                        renderMainPanel();
                    }
                });
    }

    /**
     * Title of this form
     */
    public String getTitle() {
        // Also used as the heading of the content panel in renderMainPanel.
        return (newItem ? "Add Server Profile" : "Edit Server Profile");
    }

    
    
    /**
     * Render the ServerProfile details.
     */
    @SuppressWarnings("deprecation")
	private void renderMainPanel() {
		// artifact version tracking
		localArtifactMap = new HashMap<String, String>();
		// Lets EnvironmentVariable beans be wrapped as BeanModels for the grid store.
		envFactory = BeanModelLookup.get().getFactory(EnvironmentVariable.class);
    	// Two columns: the form goes in the left cell and the environment grid in the right; on
    	// the next row a blank label fills the left cell, so the button bar sits under the grid.
    	TableLayout tableLayout = new TableLayout(2);
        tableLayout.setCellVerticalAlign(Style.VerticalAlignment.TOP);
        tableLayout.setCellSpacing(14);
        tableLayout.setCellPadding(0);
        ContentPanel contentPanel = new FullContentPanel();
        contentPanel.setHeading(getTitle());
        // padded-panel css fix
        contentPanel.setBodyStyleName("padded-panel");

        contentPanel.setLayout(tableLayout);
       
        // inline help
        String tip = "";
        // The add tip and the edit tip are different texts, chosen by newItem.
        if (newItem) {
            tip = tcatModule.getAdministrationConstants().admin_AddServerProfile_Tip();
        } else {
            tip = tcatModule.getAdministrationConstants().admin_EditServerProfile_Tip();
        }
        contentPanel.setTopComponent(new InlineHelpPanel(tip,22));

        
        // form layout inside of a layout container
        FormLayout formLayout = new FormLayout();
        // Fields without their own width are drawn 250 pixels wide.
        formLayout.setDefaultWidth(250);
        LayoutContainer formp = new LayoutContainer(formLayout);
        formp.setStyleName("padded-panel");

        // name
        nameTB = new TextField<String>();
        // Both the validator and the blank rule are checked when validateForm calls validate on
        // this field.
        nameTB.setValidator(new FieldNotEmptyValidator());
        nameTB.setFieldLabel("Name");
        nameTB.setAllowBlank(false);
        // For a blank profile this shows whatever the new ServerProfile holds as its name.
        nameTB.setValue(serverProfile.getName());
        formp.add(nameTB);
        
        // description
        descriptionTB = new TextArea();
        descriptionTB.setFieldLabel("Description");
        descriptionTB.setHeight(75);
        descriptionTB.setValue(serverProfile.getDescription());
        formp.add(descriptionTB);

        // id (hidden while the profile has none)
        idTB = new TextField<String>();
        idTB.setFieldLabel("Id");
        idTB.setAllowBlank(true);
        // A null id is shown as empty text rather than passed to the field.
        idTB.setValue((serverProfile.getId() == null ? "" : serverProfile.getId()));
        idTB.setReadOnly(true);
        // Hidden for a profile with no id yet, that is a new one; save makes it visible.
        if ((serverProfile == null) || (serverProfile.getId() == null) || (serverProfile.getId().equals(""))) {
        	idTB.setVisible(false);
        }
        formp.add(idTB);
        
        // fileset
        RegistryServiceAsync svc = tcatModule.getRegistryService();
        // The oracle supplies the combo and its lookup of "Workspace" items through the registry
        // service.
        TcatRegistryOracle repoOracle = new TcatRegistryOracle(svc,"Workspace");
        filesetTB = repoOracle.getComboBox();
        filesetTB.setFieldLabel("Workspace");
        filesetTB.setDisplayField("fullPath");
        // Free typing is allowed, so the validator below is what requires the text to match a real
        // selection.
        filesetTB.setForceSelection(false);
        filesetTB.setAllowBlank(false);      
        filesetTB.setValidator(new Validator() {
            public String validate(Field<?> field, String value) {
                // Passes only when the raw text equals the selected model's fullPath; if "/ws/a"
                // was picked and the text was then edited to "/ws/ab", the two differ and the
                // error text is returned.
                if (filesetTB.getValue() != null && filesetTB.getRawValue().equals(filesetTB.getValue().get("fullPath"))) {
                    return null;
                }
                return "You must select an existing workspace.";
            }
        });
        // Builds a model with only fullPath so the saved workspace shows as selected and passes
        // the validator, then loads its files.
        if (serverProfile.getFileset() != null) {
        	ModelData model = new BaseModel();
        	model.set("fullPath", serverProfile.getFileset());
        	filesetTB.setValue(model);
        	fetchFilesFromPath(serverProfile.getFileset());
        }
        filesetTB.addSelectionChangedListener(new SelectionChangedListener<ModelData>() {
            @SuppressWarnings("rawtypes")
			public void selectionChanged(SelectionChangedEvent<ModelData> se) {
            	List<ModelData> selection = se.getSelection();
            	// An empty selection leaves the profile's fileset unchanged.
            	if (selection.size() > 0) {
            		String path = selection.get(0).get("fullPath");
            		// The grid is fetched from the combo's raw text, which matches this path right
            		// after a selection.
            		serverProfile.setFileset(path);
            		// force an update
            		fetchFilesFromPath(filesetTB.getRawValue());
            	} 
            }
          });
        // Clearing the text does not fire a selection change, so the blur handler removes the
        // workspace from the profile.
        filesetTB.addListener(Events.Blur, new Listener<BaseEvent>() {
            @Override
            public void handleEvent(BaseEvent be) {
            	// trap for the clearing of the value
            	if(filesetTB.getRawValue().isEmpty()) {
            		serverProfile.setFileset(null);
            		// A null path makes the fetch return at once without calling the service.
            		fetchFilesFromPath(null);
            	}
            }
        });        
        formp.add(filesetTB);       
        // add fileset panel to form container
        formp.add(filesetPanel);

        // add the form container to the parent content container
        contentPanel.add(formp);
        

        // button listener
        SelectionListener<ButtonEvent> bblistener = new SelectionListener<ButtonEvent>() {
            // One listener serves four buttons and tells them apart by comparing the source with
            // the stored button fields.
            public void componentSelected(ButtonEvent ce) {
                Button btn = (Button) ce.getComponent();
                if (btn == saveAndPublishButton) {
                	save(true);
                } else if (btn == saveButton) {
                	save(false);
                } else if (btn == cancelButton) {
                    // Leaves without saving; edits made on this page are not sent.
                    galaxy.setInfoMessageAndGoto("server-profiles", "Action Canceled");
                } else if (btn == deleteProfileButton) {
                    delete();
                }
            }
        };
        
        // Environment Variables
        contentPanel.add(createEnvironmentGrid());        
        
        // button panel
        contentPanel.add(new Label(""));
        // The blank label added just before fills the left table cell so this bar lands in the
        // right column.
        ButtonBar buttonBar  = new ButtonBar();
        saveButton = new Button("Save", bblistener);
        saveButton.setToolTip(tcatModule.getAdministrationConstants().admin_AddServerProfile_Save());

        saveAndPublishButton = new Button("Save and Publish", bblistener);
        saveAndPublishButton.setToolTip(tcatModule.getAdministrationConstants().admin_AddServerProfile_SaveAndPublish());
        
        // Opens the export address for the current profile id in a new browser window; the button
        // is shown only for existing profiles.
        Button exportButton = new Button("Export", new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent buttonEvent) {
				Window.open(
						 GWT.getHostPageBaseURL() + "serverProfileExport.form?serverProfileId=" + serverProfile.getId()
				          , null, "");			
			}
		});
        exportButton.setToolTip(tcatModule.getAdministrationConstants().admin_ServerProfiles_Export());
        cancelButton = new Button("Cancel", bblistener);
        cancelButton.setToolTip(tcatModule.getAdministrationConstants().admin_AddServerProfile_Cancel());
        deleteProfileButton = new Button("Delete", bblistener);
        deleteProfileButton.setToolTip(tcatModule.getAdministrationConstants().admin_AddServerProfile_Delete());

        // The fill item pushes the buttons that follow to the right end of the bar.
        buttonBar.add(new FillToolItem());
        buttonBar.add(saveButton);
        // a new profile can't be published or exported yet
        if (!newItem) {
        	buttonBar.add(saveAndPublishButton);
        	buttonBar.add(exportButton);
        }
        buttonBar.add(cancelButton);
        // a new profile has no id yet, so it can't be deleted
        if (!newItem) {
        	buttonBar.add(deleteProfileButton);
        }
        contentPanel.add(buttonBar);
        
        // add content container to the main container panel
        panel.add(contentPanel);
    }
    
    /**
     * Loads the workspace with all of its descendants and rebuilds the file grid when the reply
     * arrives; an empty or null path does nothing.
     */
    private void fetchFilesFromPath(String basePath) {
    	if ((basePath == null) || (basePath.isEmpty())) {
    		return;
    	}
    	tcatModule.getRegistryService()
    	.getItemsWithAllChildren(basePath,
				new AbstractCallback<Collection<ItemInfo>>(errorPanel) {
					// Only a successful reply replaces the grid; a failed call leaves the old grid
					// and reports to errorPanel.
					public void onCallSuccess(Collection<ItemInfo> files) {
						// create the grid
						createFilesetGrid(files);
					}
                });
    }

    /**
     * Flattens the item tree into rows and shows them with an icon column, a path column and a
     * version column in a header-less grid.
     */
    @SuppressWarnings({ "rawtypes", "unchecked"})
    private void createFilesetGrid(Collection<ItemInfo> files) {
    	// clean
    	filesetPanel.clear();
    	// A fresh map here means version picks from the previous grid are dropped.
    	localArtifactMap = new HashMap<String,String>();
    	List<ModelData> fsobjs = flattenItemInfo(files);
    	final ListStore<ModelData> fsStore = new ListStore<ModelData>();
        // With change monitoring on, changes to the models are reflected in the store.
        fsStore.setMonitorChanges(true);
        fsStore.add(fsobjs);
        LayoutContainer gridContainer = new LayoutContainer();
        // The same renderer object is both the first column and a grid plugin.
        FileRowImageRenderer gridPlugin = new FileRowImageRenderer();
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        configs.add(gridPlugin);
        ColumnConfig nameCol = new ColumnConfig("path", "Path", 230);
		ColumnConfig versionCol = new ColumnConfig("versions", "Version", 100);
		// Only rows carrying a "versions" list get a combo; for every other row the renderer
		// returns null and the cell stays empty.
		versionCol.setRenderer(new GridCellRenderer<ModelData>() {
			@SuppressWarnings({ "rawtypes", "unchecked"})
			public Object render(ModelData modelData, String property,
					ColumnData config, final int rowIndex, final int colIndex,
					ListStore store, Grid grid) {
				List<ItemInfo> artifactVersions = (List<ItemInfo>) modelData.get("versions");
				final String itemId = (String)modelData.get("id");
				if (artifactVersions != null) {
					List<ModelData> masterModelDataList = new ArrayList<ModelData>();
					ModelData rootModel = new BaseModelData();
					// "Use Latest" is always the first entry, and its id is an empty string.
					rootModel.set("name","Use Latest");
					rootModel.set("id","");
					masterModelDataList.add(rootModel);
					// build model
					for (ItemInfo item : artifactVersions) {
						ModelData newModel = new BaseModelData();
						newModel.set("name", item.getName());
						newModel.set("id", item.getId());
						masterModelDataList.add(newModel);
					}
					// populate store handler
					ListStore<ModelData> comboListStore = new ListStore<ModelData>();
			        comboListStore.add(masterModelDataList);
			        ComboBox<ModelData> combo = new ComboBox<ModelData>();
			        combo.setStore(comboListStore);
			        combo.setWidth("90");
			        combo.setDisplayField("name");
			        combo.setForceSelection(true);
			        combo.setTypeAhead(true);  
			        combo.setAllowBlank(false);      
			        combo.setEditable(true);
			        combo.setTriggerAction(ComboBox.TriggerAction.ALL);
			        
			        // An id of "exclude" removes the artifact from the map; any other id,
			        // including the empty id of "Use Latest", is stored under the artifact's item
			        // id.
			        combo.addSelectionChangedListener(new SelectionChangedListener<ModelData>() {
			            public void selectionChanged(SelectionChangedEvent<ModelData> se) {
			            	ModelData selection = se.getSelectedItem();            
			            	if (selection != null) {
			            		String selectedId = selection.get("id");
			            		if (selectedId.equals("exclude")) {
			            			localArtifactMap.remove(itemId);
			            		} else {
			            			localArtifactMap.put(itemId, selectedId);
			            		}
			            	}
			            }
			        });		        
			        /* select the correct item from version ID */
			        List<ModelData> selectedItemList = new ArrayList<ModelData>();
			        // "Use Latest" is shown by default and is replaced only when the profile
			        // already names a version for this artifact.
			        selectedItemList.add(rootModel);
			        combo.setSelection(selectedItemList);
			        Map<String,String> artifactMap = serverProfile.getSpecifiedArtifactVersions();
			        if (artifactMap != null) {
			        	String versionId = artifactMap.get(itemId);
			        	if (versionId != null) {
			        		ModelData findMd = new BaseModelData();
			        		// The shown name is looked up among this artifact's entries; an id
			        		// that is not among them gives a null name.
			        		findMd.set("name", findNameForId(masterModelDataList,versionId));
			        		findMd.set("id", versionId);
			        		selectedItemList.clear();
							selectedItemList.add(findMd);
			        		combo.setSelection(selectedItemList);
			        	}
			        }
					return combo;
				}				
				// Rows without versions, such as workspaces, get no editor.
				return null;
			}
		});
		
		configs.add(nameCol);
		configs.add(versionCol);
        
        ColumnModel cm = new ColumnModel(configs);
        GridSelectionModel<ModelData> gsm = new GridSelectionModel<ModelData>();
        // The selection model follows the rows of the file store.
        gsm.bind(fsStore);
        EditorGrid<ModelData> fsGrid = new EditorGrid<ModelData>(fsStore, cm);
        fsGrid.setHideHeaders(true);
        // The grid grows to fit every row instead of scrolling.
        fsGrid.setAutoHeight(true);
        fsGrid.setAutoWidth(true);
        fsGrid.setSelectionModel(gsm);
        fsGrid.addPlugin(gridPlugin);
        gridContainer.add(fsGrid);
        filesetPanel.add(gridContainer);
    }
    
    /**
     * Linear scan that compares ids ignoring case and returns the name of the first match, or
     * null; with ids "", "v1" and "v2", looking up "V2" returns v2's name and looking up an empty
     * id returns "Use Latest".
     */
    private String findNameForId(List<ModelData> list, String findId) {
    	for (ModelData l : list) {
    		String id = l.get("id");
    		if (id.equalsIgnoreCase(findId)) {
    			return l.get("name");
    		}
    	}
    	return null;
    }
    
    /**
     * Depth-first, parent before children; items of any type other than Workspace or Artifact are
     * skipped along with their whole subtree. A workspace W holding artifact A with versions v1
     * and v2 of another type gives the rows [W, A], and A carries [v1, v2] as its versions.
     */
    private List<ModelData> flattenItemInfo(Collection<ItemInfo> items) {
    	List<ModelData> flattened = new ArrayList<ModelData>();
    	for (ItemInfo item : items) {
    		boolean isWorkspace = item.getType().equalsIgnoreCase("Workspace");
    		boolean isArtifact = item.getType().equalsIgnoreCase("Artifact");
    		if (!(isWorkspace || isArtifact)) {
    			continue;
    		}
    		ModelData fs = new BaseModelData();
    		fs.set("name", item.getName());
    		fs.set("path", item.getPath());
    		fs.set("id", item.getId());
    		// Marks workspace rows as directories and artifact rows as files.
    		fs.set("isDirectory", isWorkspace);
    		// The children of an artifact are kept as its version list; they are also recursed
    		// into below and become rows only if they are themselves workspaces or artifacts.
    		if (isArtifact && (item.getItems().size() > 0)) {
    			fs.set("versions", item.getItems());
    		}
    		flattened.add(fs);
    		if (item.getItems().size() > 0) {
    			flattened.addAll(flattenItemInfo(item.getItems()));
    		}
    	}
    	return flattened;
    }
    

    /**
     * Render the grid
     */
    private LayoutContainer createEnvironmentGrid() {
    	
        // Holds the toolbar above the editable grid of environment variables.
        LayoutContainer gridContainer = new LayoutContainer();
       
        // form properties grid
        envStore = new ListStore<BeanModel>();
        // Lets the grid's cell edits be held as changes that save commits into the models.
        envStore.setMonitorChanges(true);
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        ColumnConfig nameCol = new ColumnConfig("name", "Environment Variable", 150);
        ColumnConfig valCol = new ColumnConfig("value", "Value", 200);

        // add support for editors
        TextField<String> name = new TextField<String>();
        // Neither a name nor a value may be left blank by the cell editors.
        name.setAllowBlank(false);
        nameCol.setEditor(new CellEditor(name));
        TextField<String> val = new TextField<String>();
        val.setAllowBlank(false);
        valCol.setEditor(new CellEditor(val));
        configs.add(nameCol);
        configs.add(valCol);            
        
        // populate the data if this is an existing profile
        if (!newItem) {
        	// Environment variables
            List<EnvironmentVariable> envVars = TcatUIUtil.toEnvironmentVariables(serverProfile.getEnvironmentVariables());
            // The profile's name-to-value map is turned into EnvironmentVariable beans and
            // wrapped; a new profile starts with no rows.
            envStore.add(envFactory.createModel(envVars));
        }

        ColumnModel cm = new ColumnModel(configs);
        GridSelectionModel<BeanModel> gsm = new GridSelectionModel<BeanModel>();
        gsm.bind(envStore);
        // The selection state turns the Remove Variable button on and off.
        gsm.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {
            public void selectionChanged(SelectionChangedEvent<BeanModel> se) {
                List<BeanModel> sel = se.getSelection();
                // toggle toolbar buttons
                toggleToolbarButtons(sel.size() > 0);
            }

        });
        envGrid = new EditorGrid<BeanModel>(envStore, cm);
        envGrid.setAutoWidth(true);
        envGrid.setHeight(300);
        // The name column takes up any width left over.
        envGrid.setAutoExpandColumn("name");
        envGrid.setSelectionModel(gsm);

        SelectionListener<ToolbarButtonEvent> bblistener = new SelectionListener<ToolbarButtonEvent>() {
        	 public void componentSelected(ToolbarButtonEvent ce) {
                 ToolbarButton btn = (ToolbarButton) ce.getComponent();
                 if (btn == newPropBtn) {
                 	// create a new environment variable setting
                 	int count = envGrid.getStore().getCount();
                 	// Placeholder names use the current row count: with three rows the new one is
                 	// NAME_3 with Value_3, inserted at the top.
                 	BeanModel ev = envFactory.createModel(new EnvironmentVariable("NAME_"+count, "Value_"+count));
                 	envGrid.getStore().insert(ev,0);
                 } else if (btn == delPropBtn) {
                 	// remove the selected record
                 	envGrid.getStore().remove(envGrid.getSelectionModel().getSelectedItem());            	            
                 }
             }
        };
        // toolbar
        ToolbarButtonBar bb = new ToolbarButtonBar();
        newPropBtn = new ToolbarButton("Add Variable", bblistener);
        newPropBtn.setToolTip(tcatModule.getAdministrationConstants().admin_AddServerProfile_NewVariable());
        delPropBtn = new ToolbarButton("Remove Variable", bblistener);
        delPropBtn.setToolTip(tcatModule.getAdministrationConstants().admin_AddServerProfile_RemoveVariable());
        // Starts disabled because nothing is selected yet.
        delPropBtn.setEnabled(false);
        bb.add(new FillToolItem());
        bb.add(newPropBtn);
        bb.add(delPropBtn);
        gridContainer.add(bb);
        gridContainer.add(envGrid);

        return gridContainer;
    }
    
    /**
     * Only the remove button depends on the selection; Add Variable stays enabled.
     */
    private void toggleToolbarButtons(boolean enabled) {
		delPropBtn.setEnabled(enabled);
	}

    /**
     * Validate the form and save the ServerProfile, optionally publishing it.
     */
    protected void save(final boolean doPublish) {
    	// validate
    	if (!validateForm()) {
    		// When the name or the workspace is invalid, nothing is changed or sent, and the
    		// fields keep showing their errors.
    		return;
    	}
    	// save map
    	if (!localArtifactMap.isEmpty()) {
    		// The profile's stored versions are replaced only when a version was picked in the
    		// current grid; with no picks, the versions loaded with the profile are kept.
    		serverProfile.setSpecifiedArtifactVersions(localArtifactMap);
    	}
    	// commit
    	envStore.commitChanges();
    	// set the name from the name field
    	serverProfile.setName(nameTB.getValue());
    	// set the description
    	serverProfile.setDescription(descriptionTB.getValue());
    	// process any properties
    	Map<String, String> serverEnvVars = TcatUIUtil.fromBeanModelEnvironmentVariables(envStore.getModels());
        // Built after commitChanges, so cell edits still pending in the store are part of the map.
        serverProfile.setEnvironmentVariables(serverEnvVars);

        // On success the page goes back to the list with a message; on failure the error goes to
        // errorPanel and the form stays.
        AbstractCallback<String> callback = new AbstractCallback<String>(errorPanel) {
            public void onCallSuccess(String profileId) {
            	galaxy.setMessageAndGoto("server-profiles", "Server Profile saved.");
            }
        };
        // call the service
        tcatModule.getTcatService().saveServerProfile(serverProfile, doPublish, callback);
        // Made visible as soon as the request is sent, before any reply arrives.
        idTB.setVisible(true);
    }

	/**
	 * Stops at the first failing field; the description, the id and the environment grid are not
	 * checked here.
	 */
	private boolean validateForm() {
		if (!nameTB.validate()) {
			return false;
		}		
		if (!filesetTB.validate()) {
			return false;
		}
		return true;
	}

	/**
	 * Nothing is deleted until the user confirms in a dialog.
	 */
	protected void delete() {
    	Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent ce) {
                Button btn = ce.getButtonClicked();
                // The "yes" item id identifies the confirm button; any other button closes the
                // dialog without a call.
                if ("yes".equals(btn.getItemId())) {
                	tcatModule.getTcatService().deleteServerProfile(serverProfile.getId(),
                            new AbstractCallback<String>(errorPanel) {
                                public void onCallSuccess(String result) {
                                	// Navigation happens only after the server reports success;
                                	// errors go to errorPanel.
                                	galaxy.setMessageAndGoto("server-profiles","Server Profile Deleted.");
                                }
                            });
                }
            }
        };

        MessageBox.confirm("Confirm", "Are you sure you want to delete this server profile?", l);
    }
}
