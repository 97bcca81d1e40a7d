/*
 * Builds the page for creating, viewing and editing a deployment: a name, a grid of web
 * applications, a grid of servers and a bar of action buttons. The constructors record the mode,
 * and doShowPage rebuilds the layout each time it is called. fetchDeployment obtains the
 * Deployment (a blank one, the one passed in, or one loaded by RPC) and then calls
 * renderDeployment, which fills fixed rows and columns of one FlexTable. Edits live only in
 * applicationStore and serverStore until save copies them into the deployment's latest version and
 * sends it to saveDeployment. The DEPLOYMENT_MODIFY and DEPLOYMENT_DEPLOY permissions decide which
 * widgets are built, so several methods check isModifiable before they touch a widget that may not
 * exist.
 */
package com.garletia.tcat.client.ui.deployment;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.CellEditor;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.EditorGrid;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.tcat.Server;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.client.ui.Images;
import com.garletia.tcat.client.util.TcatUIUtil;
import com.garletia.tcat.client.widget.TcatRegistryOracle;
import com.garletia.tcat.dto.ApplicationRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentStatus;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.ee.common.util.WidgetUtil;
import org.mule.galaxy.ee.web.client.Galaxy;
import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.repository.rpc.RegistryServiceAsync;
import org.mule.galaxy.repository.rpc.WType;
import org.mule.galaxy.web.client.ui.dialog.LightBox;
import org.mule.galaxy.web.client.ui.field.Oracle;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractShowable;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.client.ui.validator.FieldNotEmptyValidator;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.ItemExistsException;

public class DeploymentForm extends AbstractShowable {

    private Galaxy galaxy;
    private final TcatModule tcatModule;
    private ErrorPanel errorPanel;
    private FlowPanel panel;
    private FlexTable layoutTable;
    /**
     * Set only by the String constructor, and only when the id is exactly "new". It picks the help
     * text, the blank deployment, the button bar and the navigation after a save.
     */
    private boolean isNewDeployment = false;
    private TextField<String> name;
    /**
     * Holds "new" in create mode. It is used in the status report link and in delete.
     */
    private String deploymentId;
    /**
     * Stays null for an existing id until the getDeployment RPC returns. save mutates this same
     * object before sending it.
     */
    private Deployment deployment;

    /**
     * Both are created only for an existing deployment in renderStatusTable, so the setters below
     * check them for null.
     */
    private Label lastActionLabel;
    private Hyperlink statusReportLink;
    /**
     * All five buttons are rebuilt on each render. The new-deployment bar creates only cancel,
     * save and deploy, so undeployButton and redeployButton stay null in that mode.
     */
    private Button cancelButton;
    private Button saveButton;
    private Button deployButton;
    private Button undeployButton;
    private Button redeployButton;

    /**
     * Maps each WType id to its type. It is filled asynchronously by getTypes and is still null
     * until that call returns, yet it is passed to UploadForm as it is at that moment.
     */
    private Map<String, WType> types;

    /**
     * Holds the suggest box's pick only during the selection handler, which resets it to null.
     */
    private ModelData selectedServer;

    /**
     * serverSuggest and appVersionComboBox are created only for users who may modify.
     */
    private ComboBox<ModelData> serverSuggest;
    private ListStore<BeanModel> serverStore;
    private ListStore<BeanModel> applicationStore;
    private ComboBox<ModelData> appVersionComboBox;
    /**
     * The application row last clicked, set by the grid's CellClick listener. The cell editors
     * write into it, so they act on whichever row was clicked last.
     */
    private BeanModel selectedApp;

    /**
     * Wrap ApplicationRef and Server beans as BeanModels for the two grid stores; the column ids
     * "name", "version", "contextPath" and "id" are read from these beans' properties.
     */
    private static final BeanModelFactory appRefFactory = BeanModelLookup.get().getFactory(ApplicationRef.class);
    private static final BeanModelFactory serverFactory = BeanModelLookup.get().getFactory(Server.class);

    /**
     * Opens an existing deployment that is already loaded, so fetchDeployment renders it without
     * an RPC.
     */
    public DeploymentForm(final TcatModule tcatModule, final ErrorPanel errorPanel, final Deployment deployment) {
        this.tcatModule = tcatModule;
        this.galaxy = tcatModule.getGalaxy();
        this.errorPanel = errorPanel;
        this.deploymentId = deployment.getId();
        this.deployment = deployment;
        isNewDeployment = false;
        init();
    }

    /**
     * With any id other than "new", deployment stays null here and fetchDeployment loads it by id.
     */
    public DeploymentForm(final TcatModule tcatModule, final ErrorPanel errorPanel, final String deploymentId) {
        this.tcatModule = tcatModule;
        this.galaxy = tcatModule.getGalaxy();
        this.errorPanel = errorPanel;
        this.deploymentId = deploymentId;
        isNewDeployment = "new".equals(deploymentId);
        init();
    }

    /**
     * Only wraps the empty panel, so constructing the form builds no content; doShowPage does
     * that.
     */
    private void init() {
        panel = new FlowPanel();
        panel.setStyleName("padded-panel");
        initWidget(panel);
    }

    /**
     * Clearing the panel first means showing the page again replaces the old layout instead of
     * adding a second one.
     */
    public void doShowPage() {
        panel.clear();
        ContentPanel contentPanel = new ContentPanel();
        contentPanel.setBodyBorder(false);
        contentPanel.setHeaderVisible(false);
        // layoutTable must exist before fetchDeployment, because rendering (synchronous or after
        // the RPC) writes into it.
        layoutTable = new FlexTable();
        contentPanel.add(layoutTable);
        contentPanel.addStyleName("no-border");

        String helpString = isNewDeployment ? tcatModule.getDeploymentConstants().deploy_NewPkg_Tip()
                                           : tcatModule.getDeploymentConstants().deploy_PkgDetails_Tip();
        contentPanel.setTopComponent(new InlineHelpPanel(helpString, 21));
        fetchDeployment();
        // Runs in parallel with the deployment fetch; the upload dialog receives whatever types
        // map exists when it opens.
        getTypes();
        panel.add(contentPanel);
    }

    /**
     * Requires deployment to be non-null with a latest version. Layout: status in rows 0–1, name
     * in rows 2–3, applications in column 0 and servers in column 1 of rows 4–6, buttons in row 7,
     * column 1.
     */
    private void renderDeployment() {
        renderStatusTable();
        renderNameTable();
        renderApplicationTable();
        renderServerTable();
        if (isNewDeployment) {
            renderNewDeploymentButtonBar();
        } else {
            // The button bar must exist before setDeploymentStatus, which may enable all the
            // action buttons.
            renderExistingDeploymentButtonBar();
            setDeploymentLastAction(deployment.getLastAction());
            setDeploymentStatus(deployment.getStatus().toString());
        }
    }

    /**
     * Capitalises the last action for display: "DEPLOY" becomes "D" + "eploy" = "Deploy". A null
     * or one-character value shows "None". The status link's history token is
     * "deployment/<id>/report/<latest version id>".
     */
    private void renderStatusTable() {
        Widget lastAction;
        Widget status;
        if (isNewDeployment) {
            lastAction = new Label("");
            status = new Label("");
        } else {
            String lastActionText = deployment.getLastAction();
            if (lastActionText != null && lastActionText.length() > 1) {
                lastActionText= lastActionText.substring(0, 1) + lastActionText.substring(1).toLowerCase();
            } else {
                lastActionText = "None";
            }
            lastActionLabel = new Label(lastActionText);
            lastAction = asHorizontal(new Label("Last action: "), lastActionLabel);

            final String state = deployment.getStatus().toString();
            statusReportLink = new Hyperlink(state, "deployment/" + deploymentId + "/report/"+ deployment.getLatest().getId());

            status = asHorizontal(new Label("Current status: "), statusReportLink);
        }

        layoutTable.setWidget(0, 0, lastAction);
        layoutTable.setWidget(1, 0, status);
    }

    /**
     * Offers save(false) and save(true) with no permission check. Cancel leaves by pushing the
     * "deployments" history token.
     */
    private void renderNewDeploymentButtonBar() {
        SelectionListener<ButtonEvent> listener = new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(final ButtonEvent ce) {
                Button b = (Button) ce.getComponent();

                if (b == saveButton) {
                    save(false);
                } else if (b == deployButton) {
                    save(true);
                }  else if (b == cancelButton) {
                    History.newItem("deployments");
                }
            }
        };
        cancelButton = new Button("Cancel", listener);
        cancelButton.setToolTip(tcatModule.getDeploymentConstants().deploy_PkgDetails_Cancel());
        saveButton = new Button("Save", listener);
        saveButton.setToolTip(tcatModule.getDeploymentConstants().deploy_PkgDetails_Save());
        deployButton = new Button("Deploy", listener);
        deployButton.setToolTip(tcatModule.getDeploymentConstants().deploy_PkgDetails_SaveDeploy());
        HorizontalPanel buttonBar = new HorizontalPanel();
        buttonBar.add(cancelButton);
        buttonBar.add(newSpacer());
        buttonBar.add(saveButton);
        buttonBar.add(newSpacer());
        buttonBar.add(deployButton);
        layoutTable.setWidget(7, 1, buttonBar);
        layoutTable.getFlexCellFormatter().setHorizontalAlignment(7, 1,
            HasHorizontalAlignment.ALIGN_RIGHT);

    }

    /**
     * All five buttons are always created, but each is added to the bar only if the user has the
     * matching permission. Buttons left out still exist, so toggleActionButtons can change their
     * state. A user with neither permission gets an empty bar.
     */
    private void renderExistingDeploymentButtonBar() {
        SelectionListener<ButtonEvent> listener = new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(final ButtonEvent ce) {
                Button b = (Button) ce.getComponent();

                if (b == deployButton) {
                    save(true);
                } else if (b == saveButton) {
                    save(false);
                } else if (b == undeployButton) {
                    undeploy();
                } else if (b == redeployButton) {
                    redeploy();
                } else if (b == cancelButton) {
                    History.newItem("deployments");
                }
            }
        };

        cancelButton = new Button("Cancel", listener);
        cancelButton.setToolTip(tcatModule.getDeploymentConstants().deploy_PkgDetails_Cancel());
        saveButton = new Button("Save", listener);
        saveButton.setToolTip(tcatModule.getDeploymentConstants().deploy_PkgDetails_Save());
        deployButton = new Button("Deploy",listener);
        deployButton.setToolTip(tcatModule.getDeploymentConstants().deploy_PkgDetails_SaveDeploy());

        undeployButton = new Button("Undeploy", listener);
        undeployButton.setToolTip(tcatModule.getDeploymentConstants().deploy_PkgDetails_Undeploy());
        redeployButton = new Button("Redeploy", listener);
        redeployButton.setToolTip(tcatModule.getDeploymentConstants().deploy_PkgDetails_Redeploy());
        HorizontalPanel buttonBar = new HorizontalPanel();

        // Cancel and Save appear only with modify permission; save also reads the name field,
        // which exists only then.
        if (isModifiable()) {
            buttonBar.add(cancelButton);
            buttonBar.add(new Label(" "));
            buttonBar.add(saveButton);
            buttonBar.add(newSpacer());
        }
        if (galaxy.hasPermission("DEPLOYMENT_DEPLOY")) {
            buttonBar.add(deployButton);
            buttonBar.add(new Label(" "));
            buttonBar.add(undeployButton);
            buttonBar.add(new Label(" "));
            buttonBar.add(redeployButton);
        }
        layoutTable.setWidget(7, 1, buttonBar);
        layoutTable.getFlexCellFormatter().setHorizontalAlignment(7, 1,
            HasHorizontalAlignment.ALIGN_RIGHT);
    }

    private boolean isModifiable() {
        return galaxy.hasPermission("DEPLOYMENT_MODIFY");
    }

    /**
     * Three cases. In create mode, a blank Deployment gets an empty DeploymentVersion so that
     * render code can call getLatest. A preloaded deployment renders at once. Otherwise it renders
     * only when the RPC succeeds; failures go to errorPanel through AbstractCallback.
     */
    private void fetchDeployment() {
        if (isNewDeployment) {
            deployment = new Deployment();
            DeploymentVersion version = new DeploymentVersion();
            deployment.setLatest(version);
            renderDeployment();
        } else if (deployment != null) {
            renderDeployment();
        } else {
            tcatModule.getTcatService().getDeployment(deploymentId, false, new AbstractCallback<Deployment>(errorPanel) {
                public void onCallSuccess(final Deployment d) {
                    deployment = d;
                    renderDeployment();
                }
            });
        }
    }

      /**
       * Builds an ApplicationRef and adds it as a grid row. A null or empty context path is
       * replaced by one derived from the name through TcatUIUtil.createContextFromWebapp.
       */
      protected void addApplication(final String id, final String name, final String version,
                              final String path, String contextPath) {
        ApplicationRef app = new ApplicationRef();
        app.setName(name);
        app.setPath(path);
        app.setId(id);
        app.setVersion(version);
        if(contextPath == null||contextPath.length()<1){
            contextPath = TcatUIUtil.createContextFromWebapp(name);
        }

        app.setContextPath(contextPath);
        addApplication(app);
    }

    /**
     * Needs applicationStore, which exists only after createApplicationTable has run. Unlike
     * addServer, it does no duplicate check.
     */
    protected void addApplication(final ApplicationRef app) {
        BeanModel appBean = appRefFactory.createModel(app);
        applicationStore.add(appBean);
    }

    /**
     * createApplicationTable must run before the loop, because it creates the applicationStore
     * that addApplication fills.
     */
    private void renderApplicationTable() {
        layoutTable.setWidget(4, 0, createPrimaryTitle("Web Applications"));

        if (isModifiable()) {
            Button addFromRepoButton = new Button("Add From Repository");
            addFromRepoButton.setToolTip(tcatModule.getDeploymentConstants().deploy_PkgDetails_AddFromRepoApp());
            addFromRepoButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
                public void componentSelected(final ButtonEvent ce) {
                    renderAddWebappFromRepoForm();
                }
            });

            Button newApplicationButton = new Button("Upload New Webapp");
            newApplicationButton.setToolTip(tcatModule.getDeploymentConstants().deploy_PkgDetails_NewApp());
            newApplicationButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
                public void componentSelected(final ButtonEvent ce) {
                    renderUploadForm();
                }
            });

            HorizontalPanel addApplicationPanel = new HorizontalPanel();
            addApplicationPanel.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
            addApplicationPanel.add(new Label(" "));
            addApplicationPanel.add(addFromRepoButton);
            addApplicationPanel.add(newSpacer());
            addApplicationPanel.add(new Label(" or "));
            addApplicationPanel.add(newSpacer());
            addApplicationPanel.add(newApplicationButton);

            layoutTable.setWidget(5, 0, addApplicationPanel);
        }

        layoutTable.setWidget(6, 0, createApplicationTable());

        // Loads the stored applications of the latest version as the grid's starting rows.
        DeploymentVersion latest = deployment.getLatest();
        if (latest.getApplications() != null) {
            for (ApplicationRef app : latest.getApplications()) {
                addApplication(app);
            }
        }
    }

    private RegistryServiceAsync getRegistryService() {
        return tcatModule.getRepositoryModule().getRegistryService();
    }

    private void renderUploadForm() {
        renderUploadForm(null);
    }

    /**
     * data is null for a fresh upload, or the clicked row's model when uploading a new version of
     * that application.
     */
    private void renderUploadForm(final BeanModel data) {
        LightBox popup = new LightBox(new UploadForm(tcatModule, this, types, data));
        popup.show();
    }

    private void renderAddWebappFromRepoForm() {
        LightBox popup = new LightBox(new AddWebappFromRepositoryForm(tcatModule, this));
        popup.show();
    }

    /**
     * Rebuilds the map on each reply; if two types share an id, the later one wins.
     */
    private void getTypes() {
        getRegistryService().getTypes(new AbstractCallback<List<WType>>(errorPanel) {
            public void onCallSuccess(final List<WType> wtypes) {
                types = new HashMap<String, WType>();
                for (WType type : wtypes) {
                    types.put(type.getId(), type);
                }
            }
        });
    }

    /**
     * Server ids and names are parallel lists, so the name at index i belongs to the id at index
     * i. addServer drops repeats.
     */
    private void renderServerTable() {
        layoutTable.setWidget(4, 1, createPrimaryTitle("Servers"));

        if (isModifiable()) {
            HorizontalPanel addServerPanel = createServerSuggest();
            layoutTable.setWidget(5, 1, addServerPanel);
        }
        layoutTable.setWidget(6, 1, createServerTable());

        DeploymentVersion latest = deployment.getLatest();
        if (latest.getServerIds() != null) {
            for (int i = 0; i < latest.getServerIds().size(); i++) {
                String id = latest.getServerIds().get(i);
                String name = latest.getServerNames().get(i);
                addServer(id, name);
            }
        }
    }

    /**
     * The proxy ignores its load config and sends the box's current raw text to suggestServers,
     * asking for up to 10 matches. Each result is wrapped as a BeanModel with an "icon" property
     * chosen by isGroup, and all of them are returned as a single paging result.
     */
    private HorizontalPanel createServerSuggest() {
        final TcatServiceAsync provSvc = tcatModule.getTcatService();
        final BeanModelFactory factory = BeanModelLookup.get().getFactory(ServerTypeDestination.class);
        RpcProxy<PagingLoadResult<ModelData>> proxy = new RpcProxy<PagingLoadResult<ModelData>>() {
            protected void load(Object loadConfig, final AsyncCallback<PagingLoadResult<ModelData>> callback) {
                AsyncCallback<List<? extends ServerTypeDestination>> wrapper = new AsyncCallback<List<? extends ServerTypeDestination>>() {
                    public void onFailure(Throwable arg0) {
                        callback.onFailure(arg0);
                    }

                    public void onSuccess(List<? extends ServerTypeDestination> servers) {
                        List<ModelData> models = new ArrayList<ModelData>();

                        for (ServerTypeDestination s : servers) {
                            BeanModel model = factory.createModel(s);
                            if (s.isGroup()) {
                                model.set("icon", "server-group-16x16.png");
                            } else {
                                model.set("icon", "server-16x16.png");
                            }
                            models.add(model);
                        }

                        PagingLoadResult<ModelData> result = new BasePagingLoadResult<ModelData>(models);
                        callback.onSuccess(result);
                    }
                };

                // A null raw text is sent as an empty query, so opening the trigger still lists
                // suggestions.
                String text = serverSuggest.getRawValue();
                if (text == null) text = "";

                provSvc.suggestServers(text, 10, wrapper);
            }
        };

        Oracle serverOracle = new Oracle(proxy, CommonUIUtil.getServerTemplate(), "Select a server...");

        serverSuggest = serverOracle.getComboBox();
        serverSuggest.setWidth("310px");
        serverSuggest.setHideTrigger(false);
        serverSuggest.setTriggerAction(ComboBox.TriggerAction.ALL);
        serverSuggest.addSelectionChangedListener(new SelectionChangedListener<ModelData>() {
            public void selectionChanged(final SelectionChangedEvent<ModelData> se) {
                // A null selection, such as the one fired after the box is cleared, is ignored.
                // Otherwise the pick becomes a server row, and the text and field are reset so the
                // next pick starts fresh.
                selectedServer = se.getSelectedItem();
                if (selectedServer == null) return;

                addServer((String) selectedServer.get("id"), (String) selectedServer.get("name"));
                serverSuggest.setRawValue("");
                selectedServer = null;
            }
        });
        // Fixed DOM id for the suggest box.
        serverSuggest.getElement().setId("serverSuggest");

        HorizontalPanel addServerPanel = new HorizontalPanel();
        addServerPanel.add(serverSuggest);

        return addServerPanel;
    }

    /**
     * Refills the version combo box with the repository items found under the given path.
     */
    private void updateAppVersionComboBox(RegistryServiceAsync svc, String path) {
        // A null path, or a user without modify permission (who has no version combo), leaves the
        // current choices in place. Otherwise the old choices are cleared at once, and the new
        // ones arrive asynchronously.
        if (path != null && isModifiable()) {
            // Clearing the store and the value first stops a version of the previous webapp from
            // staying selectable while the reply is pending.
            appVersionComboBox.getStore().removeAll();
            appVersionComboBox.clear();

            svc.getItemsInPath(path, new AbstractCallback<Collection<ItemInfo>>(getErrorPanel()) {
                @Override
                public void onCallSuccess(Collection<ItemInfo> items) {
                    // Each item becomes a model with "id" and "name", matching the combo's value
                    // and display fields set at creation.
                    for (Iterator it = items.iterator(); it.hasNext();) {
                        ItemInfo item = (ItemInfo) it.next();
                        BaseModel itemModel = new BaseModel();
                        itemModel.set("id", item.getId());
                        itemModel.set("name", item.getName());
                        appVersionComboBox.getStore().add(itemModel);
                    }
                    // Leaves no version preselected, so the user must choose one.
                    appVersionComboBox.clearSelections();
                }
            });
        }
    }

    /**
     * Column indexes are fixed: 0 name, 1 version, 2 context path, plus 3 delete and 4 upload when
     * the user may modify. The CellClick listener relies on these indexes. The name column gets
     * its editor whatever the permissions.
     */
    private ContentPanel createApplicationTable() {
        applicationStore = new ListStore<BeanModel>();
        applicationStore.setMonitorChanges(true);
        final RegistryServiceAsync svc = getRegistryService();

        TcatRegistryOracle repoOracle = new TcatRegistryOracle(svc, "Artifact");
        final ComboBox<ModelData> webappComboBox = repoOracle.getComboBox();
        webappComboBox.setWidth("200px");
        // Choosing a webapp in the name editor reads the ItemInfo stored under "item" and reloads
        // the version choices for that item's path.
        webappComboBox.addSelectionChangedListener(new SelectionChangedListener<ModelData>() {
            public void selectionChanged(SelectionChangedEvent<ModelData> se) {
                ModelData selItem = se.getSelectedItem();
                ItemInfo item = selItem.get("item");
                updateAppVersionComboBox(svc, item.getPath());
            }
        });

        // preProcessValue shows the combo's current value rather than the cell text.
        // postProcessValue turns the picked model into its display name for the cell.
        CellEditor nameEditor = new CellEditor(webappComboBox) {
            public Object preProcessValue(Object value) {
                if (value == null) {
                    return value;
                }
                return webappComboBox.getValue();
            }

            public Object postProcessValue(Object value) {
                if (value == null) {
                    return value;
                }
                // The row now names another webapp: its path moves there, so the version editor
                // lists that webapp's versions.
                ItemInfo picked = ((ModelData) value).get("item");
                // For example, a picked path "/apps/shop" with row version "1.2" sets the row path
                // to "/apps/shop/1.2".
                selectedApp.set("path", picked.getPath() + "/" + selectedApp.get("version"));
                return ((ModelData) value).get("name");
            }
        };

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        ColumnConfig name = new ColumnConfig("name", "Name", 170);

        name.setEditor(nameEditor);
        configs.add(name);

        ColumnConfig version = new ColumnConfig("version", "Version", 90);

        if (isModifiable()) {
            // Not editable, so a version can only come from the store filled by
            // updateAppVersionComboBox. Its value field is "id" and its display field is "name".
            appVersionComboBox = new ComboBox<ModelData>();
            appVersionComboBox.setValueField("id");
            appVersionComboBox.setDisplayField("name");
            appVersionComboBox.setWidth("75px");
            appVersionComboBox.setValidator(new FieldNotEmptyValidator());
            appVersionComboBox.setEditable(false);
            appVersionComboBox.setTriggerAction(ComboBox.TriggerAction.ALL);
            ListStore<ModelData> store = new ListStore<ModelData>();
            appVersionComboBox.setStore(store);
            // On commit, the row's "id" becomes the chosen repository item's id and the cell shows
            // the item's name as the version.
            CellEditor versionEditor = new CellEditor(appVersionComboBox) {
                public Object preProcessValue(Object value) {
                    if (value == null) { return value; }
                    return appVersionComboBox.getValue();
                }

                public Object postProcessValue(Object value) {
                    if (value == null) { return value; }
                    ModelData model = (ModelData) value;
                    selectedApp.set("id", model.get("id"));
                    return model.get("name");
                }
            };
            version.setEditor(versionEditor);
        }

        configs.add(version);

        ColumnConfig ctxColumn = new ColumnConfig("contextPath", "Context Path", 120);
        // Editable only with modify permission. A blank context is allowed here, because
        // getSelectedApps later turns null into "" and addApplication fills blanks from the name.
        TextField<String> contextPathTextField = new TextField<String>();
        if (isModifiable()) {
            contextPathTextField.setAllowBlank(true);
            contextPathTextField.setAutoValidate(true);
            CellEditor contextEditor = new CellEditor(contextPathTextField) {

                public Object preProcessValue(Object value) {
                    if (value == null) { return value; }
                    return value;
                }

                // Writes the new context straight into the row's ApplicationRef as well as
                // returning it for the cell.
                public Object postProcessValue(Object value) {
                    if (value == null) { return value; }
                    String contextPath = (String) value;
                    ApplicationRef app = selectedApp.getBean();
                    app.setContextPath(contextPath);
                    return contextPath;
                }
            };
            contextEditor.setUpdateEl(true);

            ctxColumn.setEditor(contextEditor);
        }
        configs.add(ctxColumn);

        if (isModifiable()) {
            // Column 3: renders a delete icon in every row; the click itself is handled by the
            // grid listener.
            ColumnConfig actionConfig = new ColumnConfig("action", 25);
            actionConfig.setRenderer(new GridCellRenderer<BeanModel>() {
                public Object render(final BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                     ListStore<BeanModel> store, Grid<BeanModel> grid) {

                    return WidgetHelper.deleteImage(null);
                }
            });

            configs.add(actionConfig);

            // Column 4: renders an upload icon that opens the upload form for that row.
            ColumnConfig uploadNewConfig = new ColumnConfig("addNew", 25);
            uploadNewConfig.setRenderer(new GridCellRenderer<BeanModel>() {
                public Object render(final BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                     ListStore<BeanModel> store, Grid<BeanModel> grid) {

                    return WidgetHelper.newImage(Images.ICON_UPLOAD, "Upload a new version of this application.");
                }
            });

            configs.add(uploadNewConfig);
        }

        ColumnModel cm = new ColumnModel(configs);

        ContentPanel appPanel = new ContentPanel();
        appPanel.setBodyBorder(false);
        appPanel.setHeaderVisible(false);
        appPanel.setButtonAlign(Style.HorizontalAlignment.CENTER);
        appPanel.setLayout(new FitLayout());
        appPanel.setAutoWidth(true);

        final EditorGrid<BeanModel> appGrid = new EditorGrid<BeanModel>(applicationStore, cm);
        appGrid.setBorders(true);
        appGrid.setAutoExpandColumn("name");
        appGrid.setAutoWidth(true);
        appGrid.setHeight(200);

        // Every click first makes the clicked row selectedApp, so the editors that open for it
        // write to that row.
        appGrid.addListener(Events.CellClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                GridEvent ge = (GridEvent)be;
                BeanModel data = applicationStore.getAt(ge.getRowIndex());
                selectedApp = data;
                // Clicking any data column reloads the versions from the parent of the row's path.
                // For users who may not modify, updateAppVersionComboBox does nothing.
                if (ge.getColIndex() <= 2) {
                    
                   String parentPath = CommonUIUtil.getParentPath((String)selectedApp.get("path"));
                   updateAppVersionComboBox(svc, parentPath);
                }
                if (ge.getColIndex() == 3) {
                    applicationStore.remove(data);
                }
                if (ge.getColIndex() == 4) {
                    renderUploadForm(data);
                }
            }
        });
        
        appPanel.add(appGrid);

        return appPanel;
    }

    /**
     * Column 0 is the name; column 1, present only with modify permission, holds a delete icon. A
     * click in column 1 removes that row.
     */
    private ContentPanel createServerTable() {
        serverStore = new ListStore<BeanModel>();
        serverStore.setMonitorChanges(true);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        configs.add(new ColumnConfig("name", "Name", 250));

        if (isModifiable()) {
            ColumnConfig actionConfig = new ColumnConfig("action", 25);
            actionConfig.setRenderer(new GridCellRenderer<BeanModel>() {
                public Object render(final BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                     ListStore<BeanModel> store, Grid<BeanModel> grid) {

                    return WidgetHelper.deleteImage(null);
                }
            });

            configs.add(actionConfig);
        }

        ColumnModel cm = new ColumnModel(configs);

        ContentPanel serverPanel = new ContentPanel();
        serverPanel.setBodyBorder(false);
        serverPanel.setHeaderVisible(false);
        serverPanel.setButtonAlign(Style.HorizontalAlignment.CENTER);
        serverPanel.setLayout(new FitLayout());
        serverPanel.setAutoWidth(true);

        BasicGrid<BeanModel> serverGrid = new BasicGrid<BeanModel>(serverStore, cm);
        serverGrid.setAutoExpandColumn("name");
        serverGrid.setAutoHeight(false);
        serverGrid.setHeight(200);

        serverGrid.addListener(Events.CellClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                GridEvent ge = (GridEvent)be;

                if (ge.getColIndex() == 1) {
                    BeanModel data = serverStore.getAt(ge.getRowIndex());
                    serverStore.remove(data);
                }
            }
        });

        serverPanel.add(serverGrid);

        return serverPanel;
    }

    /**
     * Users who may modify get a required text field (DOM id "nameField"); others see the name
     * only inside the title.
     */
    private void renderNameTable() {
        if (isModifiable()) {
            layoutTable.setWidget(2, 0, createPrimaryTitle("Deployment Name"));

            name = new TextField<String>();
            name.setFieldLabel("Name");
            name.setValidator(new FieldNotEmptyValidator());
            name.setWidth("300px");
            name.setAllowBlank(false);
            name.setValue(deployment.getName());
            name.getElement().setId("nameField");

            layoutTable.setWidget(3, 0, name);
        } else {
            layoutTable.setWidget(2, 0, createPrimaryTitle("Deployment: " + deployment.getName()));
        }
    }

    /**
     * Checks in order: name (modify permission only), at least one application, unique contexts,
     * and at least one server when deploying. A failed check returns before any RPC. For an
     * existing deployment, latest is replaced by a fresh DeploymentVersion, so the saved version
     * holds only what the grids show now.
     */
    protected void save(final boolean deploy) {
        // The name field exists only for users who may modify; others keep the deployment's name.
        if (isModifiable()) {
            name.clearInvalid();
            if (!name.validate()) {
                name.forceInvalid("Please provide a name for this deployment.");
                return;
            }
            deployment.setName(name.getValue());
        }
        if (!isNewDeployment) {
            deployment.setLatest(new DeploymentVersion());
        }

        List<ApplicationRef> apps = getSelectedApps();

        if (apps.isEmpty()) {
            errorPanel.setMessage("Please provide at least one web application for this deployment.");
            return;
        }

        deployment.getLatest().setApplications(apps);

        // Runs after getSelectedApps has normalised each context, so "shop" and "/shop" count as
        // the same.
        if (!TcatUIUtil.isUniqueContext(apps)) {
            errorPanel.setMessage("The web application contexts must be unique in a deployment.");
            return;
        }

        List<String> serverIds = getSelectedServerIds();
        if (deploy && serverIds.isEmpty()) {
            missingServer("Please provide at least one server for this deployment.");
            return;
        }

        deployment.getLatest().setServerIds(serverIds);

        List<String> serverNames = getSelectedServerNames();
        deployment.getLatest().setServerNames(serverNames);
        // Only a plain save disables Save; both callbacks enable it again.
        if (!deploy) {
            saveButton.disable();
        }

        errorPanel.clearErrorMessage();

        tcatModule.getTcatService().saveDeployment(deployment, deploy, new AbstractCallback<String>(errorPanel) {
            // A duplicate name marks the name field; any other failure goes to the default error
            // handling.
            public void onCallFailure(final Throwable caught) {
                if (caught instanceof ItemExistsException) {
                    name.forceInvalid("A deployment with that name already exists.");
                } else {
                    super.onFailure(caught);
                }

                saveButton.enable();
            }

            // A deploy of an existing deployment marks it DEPLOY and in progress. A plain save
            // shows "Deployment was saved." A first save of a new deployment, deploy or not, goes
            // to the history token of the id the server returned.
            public void onCallSuccess(final String deploymentId) {
                if (deploy && !isNewDeployment) {
                    // Update UI to reflect the deploy action
                    deployment.setLastAction("DEPLOY");
                    setDeploymentLastAction(deployment.getLastAction());
                    setStatusInProcess();
                } else if (!deploy || !isNewDeployment) {
                    saveButton.enable();
                    CommonUIUtil.infoDisplay("Deployment was saved.");
                }
                applicationStore.commitChanges();

                if (isNewDeployment) {
                    History.newItem("deployment/" + deploymentId);
                }
            }
        });
    }

    /**
     * Checks only that the grids are non-empty, then sends just the deployment id, so unsaved
     * edits in the grids are not sent. If both checks fail, both messages appear.
     */
    protected void redeploy() {
        if (isServerSelected() && isApplicationSelected()) {
            tcatModule.getTcatService().redeploy(deployment.getId(), new AbstractCallback(errorPanel) {
                public void onCallSuccess(final Object empty) {
                    // Update UI to reflect the redeploy action
                    setDeploymentLastAction("Redeploy");
                    setStatusInProcess();
                }
            });
        } else {
            if (!isServerSelected()) {
                missingServer("Please provide at least one server for this redeployment.");
            }
            if (!isApplicationSelected()) {
                errorPanel.addMessage("Please provide at least one web application for this redeployment.");
            }
        }
    }

    /**
     * Same checks and behaviour as redeploy, with an extra notice once the server accepts the
     * request.
     */
    protected void undeploy() {
        if (isServerSelected() && isApplicationSelected()) {
            tcatModule.getTcatService().undeploy(deployment.getId(), new AbstractCallback(errorPanel) {
                public void onCallSuccess(final Object empty) {
                    // Update UI to reflect the undeploy action
                    setDeploymentLastAction("Undeploy");
                    setStatusInProcess();
                    CommonUIUtil.infoDisplay("Undeployment in progress.");
                }
            });
        } else {
            if (!isServerSelected()) {
                missingServer("Please provide at least one server for this undeployment.");
            }
            if (!isApplicationSelected()) {
                errorPanel.addMessage("Please provide at least one web application for this undeployment.");
            }
        }
    }

    /**
     * Only the button whose item id is "yes" deletes; any other way of closing the box does
     * nothing.
     */
    protected void warnDelete() {
        Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
            public void handleEvent(final MessageBoxEvent ce) {
                Button btn = ce.getButtonClicked();

                if ("yes".equals(btn.getItemId())) {
                    delete();
                }
            }
        };

        MessageBox.confirm("Confirm", TcatModule.deploymentConstants.deploy_DelPkgConfDlg(), l);
    }

    /**
     * Deletes by the id given to the form. On success it leaves for the "deployments" page with a
     * notice.
     */
    public void delete() {
        tcatModule.getTcatService().deleteDeployment(deploymentId, new AbstractCallback(errorPanel) {
            public void onCallSuccess(final Object arg0) {
                galaxy.setMessageAndGoto("deployments", "Undeployment in progress and marked for deletion...");
            }
        });
    }

    /**
     * Wraps the id and name as a Server bean. If the store's findModel already reports that model,
     * it only shows a notice, so a server or group appears at most once.
     */
    private void addServer(String id, final String name) {
        Server s = new Server();
        s.setId(id);
        s.setName(name);
        BeanModel serverBean = serverFactory.createModel(s);
        if (serverStore.findModel(serverBean) != null) {
            CommonUIUtil.infoDisplay("Server or Server Group already exists in this deployment.");
            return;
        }
        serverStore.add(serverBean);
    }

    /** Marks the server suggest box, or without one (no modify permission) shows the message. */
    private void missingServer(String message) {
        if (isModifiable()) {
            serverSuggest.forceInvalid(message);
        } else {
            errorPanel.addMessage(message);
        }
    }


    // Utility getters/setters

    public Deployment getDeployment() {
        return deployment;
    }

    public ErrorPanel getErrorPanel() {
        return errorPanel;
    }

    /**
     * Uses the same capitalisation as renderStatusTable: "DEPLOY" becomes "Deploy", and "Redeploy"
     * stays "Redeploy".
     */
    protected void setDeploymentLastAction(String value) {
        // The label exists only once the form has been shown (not on the history tab alone).
        if (lastActionLabel == null) return;
        if ( value != null && value.length() > 1) {
            value = value.substring(0, 1) + value.substring(1).toLowerCase();
        } else {
            value = "None";
        }
        lastActionLabel.setText(value);
    }

    /**
     * Disables all five action buttons. The status text contains the in-progress value, so
     * setDeploymentStatus leaves them disabled.
     */
    protected void setStatusInProcess() {
        toggleActionButtons(false);
        setDeploymentStatus(DeploymentStatus.IN_PROGRESS.toString());
    }

    /**
     * The check is a substring test. Any text containing the in-progress value keeps the busy
     * style. Any other text removes it and enables all action buttons. Without a status link
     * (create mode) it does nothing.
     */
    protected void setDeploymentStatus(String value) {
        if (statusReportLink != null) {
            statusReportLink.addStyleName("small-ajax-padded-msg");
            if (value.indexOf(DeploymentStatus.IN_PROGRESS.toString()) == -1) {
                statusReportLink.removeStyleName("small-ajax-padded-msg");
                toggleActionButtons(true);
            }
            statusReportLink.setText(value);
        }
    }

    private void toggleActionButtons(boolean state) {
        // The same button list is used for enabling and disabling, so every action is blocked
        // while a deployment is in progress.
        WidgetUtil.setComponentState(Arrays.asList(cancelButton, saveButton, undeployButton, redeployButton, deployButton), state);
    }

    /**
     * Reads the store in row order, the same order getSelectedServerNames uses, so ids and names
     * line up index by index.
     */
    private List<String> getSelectedServerIds() {
        List<String> serverIds = new ArrayList<String>();

        for (BeanModel d : serverStore.getModels()) {
            serverIds.add((String) d.get("id"));
        }

        return serverIds;
    }

    private List<String> getSelectedServerNames() {
        List<String> serverNames = new ArrayList<String>();

        for (BeanModel d : serverStore.getModels()) {
            serverNames.add((String) d.get("name"));
        }
        return serverNames;
    }

    /**
     * Normalises each row's context in place on its bean, so the grid's beans are changed too,
     * then returns the beans in row order.
     */
    private List<ApplicationRef> getSelectedApps() {
        List<ApplicationRef> apps = new ArrayList<ApplicationRef>();

        for (BeanModel d : applicationStore.getModels()) {
            ApplicationRef app = d.getBean();
            app.setContextPath(validContext(app.getContextPath()));
            apps.add(app);
        }

        return apps;
    }

    public static String validContext(final String context) {
        if (context != null && !"".equals(context)) {
            String newContext = context;
            if (newContext.indexOf("/") == -1) {
                newContext = "/" + newContext;
            }
            newContext = newContext.replaceAll("##", "@@");
            newContext = newContext.replace('#', '/');
            newContext = newContext.replaceAll("@@", "##");
            return newContext;
        } else {
            return "";
        }
    }

    /**
     * Removes the given row model from the applications grid.
     */
    public void removeApplication(BeanModel model) {
        applicationStore.remove(model);
    }

    /**
     * @return true if there is at least one application deployed on this deployment. Otherwise returns false.
     */
    private boolean isApplicationSelected() {
        // The store is null until the applications table has been built.
        return applicationStore != null && applicationStore.getCount() > 0;
    }

    /**
     * @return true if there is at least one server where this application is deployed. Otherwise returns false.
     */
    private boolean isServerSelected() {
        // Counts the server rows through the same id list that save sends.
        return getSelectedServerIds() != null && getSelectedServerIds().size() > 0 ;
    }

}
