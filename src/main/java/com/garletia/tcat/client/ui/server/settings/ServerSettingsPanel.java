/*
 * Shows one server's settings and lets permitted users edit them in place. showPage clears the
 * panel and calls loadServerData. That method refetches the server, starts a fetch of its system
 * environment variables, and then builds either the read-only summary (showServer) or the editable
 * one (toggleEditMode). Both views fill one four-column summaryTable held in summaryTableWrapper,
 * so showServer must have built the wrapper before any toggle. In edit mode, the group and
 * environment-variable grids work on the stores groupStore and svrEnvVariableStore. Save copies
 * those stores back into the Server and calls saveServer, asking first whether deployments should
 * follow when group membership changed.
 */
package com.garletia.tcat.client.ui.server.settings;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ModelData;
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
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.WidgetComponent;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.ButtonBar;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FieldSetDivider;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.CellEditor;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.EditorGrid;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.grid.GridSelectionModel;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.garletia.console.ConsoleGalaxy;
import com.garletia.tcat.EnvironmentVariable;
import com.garletia.tcat.Server;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.ui.server.ServerInfoPanel;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.client.util.TcatUIUtil;
import com.garletia.tcat.dto.ServerProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.web.client.ui.dialog.ExtendedMessageBox;
import org.mule.galaxy.web.client.ui.panel.AbstractShowable;
import org.mule.galaxy.web.client.ui.panel.InlineFlowPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.client.ui.validator.FieldNotEmptyValidator;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

public class ServerSettingsPanel extends AbstractShowable {

  private EditorGrid<BeanModel> svrEnvVariableGrid;
  private ListStore<BeanModel> svrEnvVariableStore;
  private ComboBox svrEnvName;
  private TextField<String> svrEnvValue;
  private Button saveButton;
  private Button cancelButton;
  private Server server;
  private ServerInfoPanel serverInfoPanel;
  private ServerMenuPanel menuPanel;
  private SimplePanel summaryTableWrapper;
  private FlowPanel variablePanel;
  private LayoutContainer summaryTable;
  /**
   * Flipped by toggleEditMode and reset to false by hidePage; showServer reads it to choose which
   * summary to build.
   */
  private boolean editMode;
  private TextField<String> serverName;
  /**
   * The last item picked in the group combo; the Add button is enabled only after a pick, so this
   * is set whenever Add runs.
   */
  private ModelData selectedGroup;
  /**
   * The groups the server will belong to after Save; built from server.getGroups() when the edit
   * view is created, and compared against that list on Save.
   */
  private ListStore<ModelData> groupStore;
  private WidgetComponent editWrapper;
  private TextField<String> agentUrl;
  /**
   * Whether the read-only variable list also shows system variables; hidePage does not reset it,
   * so the choice survives leaving and returning to the page.
   */
  private boolean showAllVars;
  private Label showLabel;

  private static String LABEL_SHOW_TEXT = "[more]";
  private static String LABEL_HIDE_TEXT = "[less]";

  private ListStore<BeanModel> profileStore;
  /**
   * The server's own variable map as last read by renderVariablePanel or save.
   */
  private Map<String, String> serverEnvVars;
  /**
   * The map returned by getEnvironmentVariables for this server; it is null until the first reply
   * arrives, which the renderers check for.
   */
  private Map<String, String> systemEnvVars;
  /**
   * A "None" entry with a null id, placed first in profileStore, so choosing it makes Save set the
   * profile id to null.
   */
  private ServerProfile nullProfile;
  private ComboBox<BeanModel> profileName;

  /**
   * Static factories shared by all instances; each turns beans of one type into BeanModels whose
   * named properties, such as "name", the grids and combos read.
   */
  private static BeanModelFactory envFactory = BeanModelLookup.get().getFactory(EnvironmentVariable.class);
  private static BeanModelFactory profileFactory = BeanModelLookup.get().getFactory(ServerProfile.class);
  private static BeanModelFactory groupFactory = BeanModelLookup.get().getFactory(ServerGroup.class);

  private final TcatModule tcatModule;
  private FlowPanel panel;
  /**
   * Rechecked on every showPage and loadServerData; decides whether the profile combo is built,
   * validated and saved.
   */
  private boolean canManageProfiles;
  private ConsoleGalaxy galaxy;

  /**
   * Only wires up the empty FlowPanel; its content is built later by showPage and the methods it
   * leads to.
   */
  public ServerSettingsPanel(ServerInfoPanel serverInfoPanel, ServerMenuPanel menuPanel, Server server) {
    tcatModule = menuPanel.getTcatModule();
    galaxy = tcatModule.getGalaxy();

    this.server = server;
    this.serverInfoPanel = serverInfoPanel;
    this.menuPanel = menuPanel;

    panel = new FlowPanel();

    initWidget(panel);
  }

  @Override
  public void showPage(List<String> params) {
    panel.clear();

    canManageProfiles = galaxy.hasPermission("MANAGE_SERVER_PROFILES");

    // With no params nothing is loaded, and the page stays empty after the clear.
    if (params.size() > 0) {
      loadServerData(false);
    }
  }

  public void loadServerData(final boolean viewEditMode) {
    canManageProfiles = tcatModule.getGalaxy().hasPermission("MANAGE_SERVER_PROFILES");
    // Refetches the server by id rather than using the instance passed to the constructor, so both
    // views show the server's current data.
    tcatModule.getTcatService().getServer(server.getId(), new AbstractCallback<Server>(menuPanel) {

      @Override
      public void onCallSuccess(final Server s) {
        server = s;
        // The variable fetch is asynchronous and only stores its reply in systemEnvVars; the view
        // built just below may run before that reply, which the null checks in the renderers allow
        // for.
        fetchSystemEnvironmentVariables(s);

        // viewEditMode is true only when called from the Edit link, where showServer has already
        // built summaryTableWrapper for toggleEditMode to refill.
        if (viewEditMode) {
          toggleEditMode();
        } else {
          showServer(s);
        }
      }

      @Override
      public void onCallFailure(Throwable exception) {
        //The server no longer exists
        if (exception instanceof ItemNotFoundException) {
          // For a missing server it navigates away with a message instead of using the generic
          // failure handling.
          tcatModule.getGalaxy().setMessageAndGoto("servers/all", "The specified server does not exist.");
        } else {
          super.onFailure(exception);
        }
      }
    });

  }

  private void populateServerProfileList() {
    // Rebuilt on each entry to edit mode; the "None" model is added at once, so the combo has its
    // entry before the service reply appends the real profiles after it.
    profileStore = new ListStore<BeanModel>();
    nullProfile = new ServerProfile(null, "None");
    profileStore.add(profileFactory.createModel(nullProfile));
    tcatModule.getTcatService().getServerProfiles(new AbstractCallback<List<ServerProfile>>(menuPanel) {

      @Override
      public void onCallSuccess(final List<ServerProfile> profiles) {
        profileStore.add(profileFactory.createModel(profiles));
      }
    });

  }

  private void showServer(Server server) {
    // The wrapper and variablePanel are new on each call, so widgets from an earlier showing are
    // not reused.
    summaryTableWrapper = new SimplePanel();
    summaryTableWrapper.clear();

    variablePanel = new FlowPanel();
    variablePanel.clear();

    summaryTable = summaryTableFactory();
    summaryTableWrapper.add(summaryTable);

    // The toolbar with the Edit link is added only for users with SERVER_MODIFY on this server, so
    // users without it never reach edit mode.
    if (galaxy.hasPermissionForServer(server, "SERVER_MODIFY")) {
      panel.add(createToolbarEditWidget());
    }

    // renderServerSummary fills the summaryTable field in place, so its return value is not needed
    // here.
    renderServerSummary(editMode);

    FieldSet summaryFieldSet = new FieldSetDivider();
    summaryFieldSet.setHeading("Settings Overview");
    summaryFieldSet.setCollapsible(true);
    summaryFieldSet.add(summaryTableWrapper);

    panel.setStyleName("padded-panel");
    panel.add(summaryFieldSet);
  }

  @Override
  public void hidePage() {
    // Resetting editMode here makes the next showServer render the read-only view.
    editMode = false;
    panel.clear();
  }

  private LayoutContainer summaryTableFactory() {

    // Four columns hold two label/value pairs per row; for example, Name and Version share the
    // first row, and Hosts and Agent URL the second.
    TableLayout layout = new TableLayout(4);
    layout.setCellPadding(4);
    layout.setCellVerticalAlign(Style.VerticalAlignment.TOP);
    layout.setCellHorizontalAlign(Style.HorizontalAlignment.LEFT);
    LayoutContainer summaryTable = new LayoutContainer(layout);
    summaryTable.setStyleName("padded-panel");

    return summaryTable;
  }

  private void toggleEditMode() {
    // Example: from the read-only view, editMode goes from false to true, the wrapper is emptied
    // and then refilled with the editable summary.
    editMode = !editMode;
    summaryTableWrapper.clear();
    // Profiles are fetched before rendering because editableServerSummary binds profileStore and
    // reads nullProfile.
    if (editMode && canManageProfiles) {
      populateServerProfileList();
    }
    // summaryTable must be a fresh container before rendering, because both summary builders add
    // cells to the field; the returned object is that same container.
    summaryTable = summaryTableFactory();
    summaryTable = renderServerSummary(editMode);

    summaryTableWrapper.add(summaryTable);
  }

  private ToolBar createToolbarEditWidget() {
    final ToolbarButtonBar tb = new ToolbarButtonBar();
    InlineFlowPanel inlinePanel = new InlineFlowPanel();
    inlinePanel.setStyleName("padded-panel");

    ClickHandler ch = new ClickHandler() {
      public void onClick(ClickEvent event) {
        // Refetches the server and enters edit mode; the link is removed from the toolbar so it
        // cannot be clicked again while editing.
        loadServerData(true);
        tb.remove(editWrapper);
      }
    };
    Image editImg = new Image("images/editor_area.gif");
    editImg.addClickHandler(ch);
    Label editLabel = new Label("Edit Server Info");
    editLabel.getElement().setId("SERVER_SETTINGS_LINK_EDIT_ID");
    editLabel.addClickHandler(ch);
    editLabel.addStyleName("a-faux-link");

    inlinePanel.add(editImg);
    inlinePanel.add(new Label(" "));
    inlinePanel.add(editLabel);

    editWrapper = new WidgetComponent(inlinePanel);
    editWrapper.setStyleAttribute("display", "inline");
    editWrapper.setToolTip("Edit Server Info");

    tb.add(new FillToolItem());
    tb.add(editWrapper);

    return tb;
  }

  private ButtonBar renderButtonBar() {
    SelectionListener<ButtonEvent> bblistener = new SelectionListener<ButtonEvent>() {

      @Override
      public void componentSelected(ButtonEvent ce) {
        Button btn = (Button) ce.getComponent();
        if (btn == saveButton) {
          // Any failed validation stops the save; the profile combo is checked only when it was
          // built.
          if (!serverName.validate() || !agentUrl.validate() || (canManageProfiles && !profileName.validate())) {
            return;
          }
          // groupFactory.createModel wraps each store model in a further BeanModel, which asList
          // unwraps twice. List.equals compares in order, element by element, so an unchanged
          // membership saves at once without the deployment prompt.
          List<ServerGroup> currentGroups = asList(groupFactory.createModel(groupStore.getModels()));
          if (server.getGroups().equals(currentGroups)) {
            save(false);
          } else {
            warnSaveServer();
          }
        } else if (btn == cancelButton) {
          // Cancel discards the edits by navigating to the server's page; nothing is written back.
          History.newItem("server/" + server.getId());
        }
      }
    };

    ButtonBar bb = new ButtonBar();
    saveButton = new Button("Save", bblistener);
    saveButton.setId("SERVER_SETTINGS_BUTTON_SAVE_ID");
    saveButton.setToolTip("Save Changes");

    cancelButton = new Button("Cancel", bblistener);
    cancelButton.setToolTip("Cancel Changes");
    cancelButton.setId("SERVER_SETTINGS_BUTTON_CANCEL_ID");

    bb.add(saveButton);
    bb.add(cancelButton);

    return bb;
  }

  protected LayoutContainer renderServerSummary(boolean doEdit) {
    if (doEdit) {
      return editableServerSummary();
    }
    return nonEditableServerSummary();
  }

  private LayoutContainer nonEditableServerSummary() {
    // Row layout: Name/Version, then Hosts/Agent URL, then Groups/Profile. After those come the
    // variables header and a spacer at two columns each, then variablePanel across all four
    // columns.
    summaryTable.add(WidgetHelper.leftColumnLabel("Name:"));
    Label serverNameLabel = new Label(server.getName());
    serverNameLabel.getElement().setId("SERVER_SETTINGS_NAME_ID");
    summaryTable.add(serverNameLabel);

    summaryTable.add(WidgetHelper.leftColumnLabel("Version:"));
    Label serverVersion = new Label(server.getType());
    serverVersion.getElement().setId("SERVER_SETTINGS_VERSION_ID");
    summaryTable.add(serverVersion);

    summaryTable.add(WidgetHelper.leftColumnLabel("Hosts:"));
    FlowPanel hosts = new FlowPanel();
    hosts.getElement().setId("SERVER_SETTINGS_HOSTS_ID");
    for (String host : server.getHosts()) {
      hosts.add(new Label(host));
    }
    summaryTable.add(hosts);

    summaryTable.add(WidgetHelper.leftColumnLabel("Agent URL:"));
    Label agentUrl = new Label(server.getAgentUrl());
    agentUrl.getElement().setId("SERVER_SETTINGS_URL_AGENT_ID");
    summaryTable.add(agentUrl);

    summaryTable.add(WidgetHelper.leftColumnLabel("Groups:"));
    InlineFlowPanel groups = new InlineFlowPanel();
    groups.getElement().setId("SERVER_SETTINGS_URL_GROUPS_ID");
    // Group names are separated by ", " labels, and each name links to the history token
    // servers/<group id>.
    for (ServerGroup serverGroup : server.getGroups()) {
      if (groups.getWidgetCount() > 0) {
        groups.add(new Label(", "));
      }
      groups.add(new Hyperlink(serverGroup.getName(), "servers/" + serverGroup.getId()));
    }
    // An empty group list shows "None" rather than an empty cell.
    if (groups.getWidgetCount() == 0) {
      groups.add(new Label("None"));
    }
    summaryTable.add(groups);

    // Adds the Profile label and value as the second pair, completing the Groups row.
    populateServerProfileName();

    InlineFlowPanel ifp = new InlineFlowPanel();
    ifp.add(WidgetHelper.leftColumnLabel("Environment Variables: "));
    // The label text follows showAllVars, so a re-render keeps the current state.
    showLabel = new Label(showAllVars ? LABEL_HIDE_TEXT : LABEL_SHOW_TEXT);
    showLabel.setStyleName("a-faux-link");
    showLabel.addClickHandler(new ClickHandler() {

      public void onClick(ClickEvent clickEvent) {
        // Each click flips showAllVars and swaps in a freshly built list; the old content is
        // cleared first so the two lists do not stack.
        variablePanel.clear();
        showAllVars = !showAllVars;
        if (showAllVars) {
          showLabel.setText(LABEL_HIDE_TEXT);
        } else {
          showLabel.setText(LABEL_SHOW_TEXT);
        }
        variablePanel.add(renderVariablePanel());
      }
    });
    ifp.add(showLabel);

    summaryTable.add(ifp, WidgetHelper.colspan(2));

    summaryTable.add(WidgetHelper.newSpacer(), WidgetHelper.colspan(2));

    variablePanel.add(renderVariablePanel());
    summaryTable.add(variablePanel, WidgetHelper.colspan(4));

    return summaryTable;
  }

  /**
   * Adds a label cell and a value cell to summaryTable. A server with a profile id gets a link to
   * server-profiles/<id> showing the profile name; otherwise the value is the text "None".
   */
  public void populateServerProfileName() {
    summaryTable.add(WidgetHelper.leftColumnLabel("Profile:"));
    if (server.getProfileId() != null) {
      Hyperlink profileHyperlink = new Hyperlink(server.getProfileName(), "server-profiles/" + server.getProfileId());
      profileHyperlink.getElement().setId("SERVER_SETTINGS_LINK_PROFILE_ID");
      summaryTable.add(profileHyperlink);
    } else {
      Label profileNoHyperlink = new Label("None");
      profileNoHyperlink.getElement().setId("SERVER_SETTINGS_PROFILE_ID");
      summaryTable.add(profileNoHyperlink);
    }
  }

  private LayoutContainer editableServerSummary() {
    // Same cell order as the read-only view, with Name and Agent URL as required text fields. The
    // variable grid follows, spanning three columns, and the buttons sit in the last row after an
    // empty cell.
    summaryTable.add(WidgetHelper.leftColumnLabel("Server Name:"));
    serverName = new TextField<String>();
    serverName.setId("SERVER_SETTINGS_EDIT_NAME_ID");
    serverName.setValidator(new FieldNotEmptyValidator());
    serverName.setAllowBlank(false);
    serverName.setValue(server.getName());
    serverName.setFieldLabel("serverName");
    serverName.setWidth(200);
    summaryTable.add(serverName);

    summaryTable.add(WidgetHelper.leftColumnLabel("Version:"));
    Label serverVersion = new Label(server.getType());
    serverVersion.getElement().setId("SERVER_SETTINGS_EDIT_VERSION_ID");
    summaryTable.add(serverVersion);

    summaryTable.add(WidgetHelper.leftColumnLabel("Hosts:"));
    FlowPanel hosts = new FlowPanel();
    hosts.getElement().setId("SERVER_SETTINGS_EDIT_HOSTS_ID");
    for (String host : server.getHosts()) {
      hosts.add(new Label(host));
    }
    summaryTable.add(hosts);

    summaryTable.add(WidgetHelper.leftColumnLabel("Agent URL:"));
    agentUrl = new TextField<String>();
    agentUrl.setId("SERVER_SETTINGS_EDIT_URL_AGENT_ID");
    agentUrl.setValidator(new FieldNotEmptyValidator());
    agentUrl.setAllowBlank(false);
    agentUrl.setValue(server.getAgentUrl());
    agentUrl.setFieldLabel("agentUrl");
    agentUrl.setWidth(200);
    summaryTable.add(agentUrl);

    summaryTable.add(WidgetHelper.leftColumnLabel("Groups:"));
    summaryTable.add(createGroupsGridPanel());

    // Without the permission, the profile is shown read-only and no combo is built here, which is
    // why Save reads the combo only under canManageProfiles.
    if (canManageProfiles) {
      summaryTable.add(WidgetHelper.leftColumnLabel("Profile:"));
      profileName = new ComboBox<BeanModel>() {

        @Override
        protected void onRender(Element parent, int index) {
          super.onRender(parent, index);
          getListView().setId("SERVER_SETTINGS_PROFILE_COMBO_LIST_ID");
        }
      };
      profileName.setLazyRender(false);
      profileName.setId("SERVER_SETTINGS_PROFILE_COMBO_ID");
      profileName.setEmptyText("Select a Profile...");
      profileName.setDisplayField("name");
      profileName.setWidth("200px");
      profileName.setStore(profileStore);
      // With forceSelection and allowBlank false, the value must be one of the store's profiles;
      // "None" counts as a selection.
      profileName.setForceSelection(true);
      profileName.setTypeAhead(true);
      profileName.setAllowBlank(false);
      profileName.setTriggerAction(ComboBox.TriggerAction.ALL);

      // Preselects the current profile, or the "None" entry when the server has none; the
      // preselected model is built from the server's id and name, not taken from profileStore.
      ServerProfile sp = nullProfile;
      if (server.getProfileId() != null) {
        sp = new ServerProfile(server.getProfileId(), server.getProfileName());
      }
      profileName.setValue(profileFactory.createModel(sp));
      summaryTable.add(profileName);
    } else {
      populateServerProfileName();
    }

    InlineFlowPanel ifp = new InlineFlowPanel();
    ifp.add(WidgetHelper.leftColumnLabel("Environment Variables: "));
    summaryTable.add(ifp);
    summaryTable.add(createServerEnvironmentVariableGridPanel(), WidgetHelper.colspan(3));

    // An empty cell so the button bar lands in the second column of the final row.
    summaryTable.add(new Label(""));
    summaryTable.add(renderButtonBar());

    return summaryTable;
  }

  private LayoutContainer createGroupsGridPanel() {
    TableLayout layout;

    // Two columns: the group combo and Add button on top, and the membership grid below them
    // spanning both.
    layout = new TableLayout(2);
    layout.setCellVerticalAlign(Style.VerticalAlignment.TOP);
    layout.setCellHorizontalAlign(Style.HorizontalAlignment.LEFT);
    LayoutContainer container = new LayoutContainer(layout);

    groupStore = new ListStore<ModelData>();
    groupStore.add(groupFactory.createModel(server.getGroups()));
    groupStore.setMonitorChanges(true);

    final ListStore<ModelData> allGroups = new ListStore<ModelData>();
    allGroups.setMonitorChanges(true);
    // The reply fills allGroups only with groups not found in groupStore, so the combo offers just
    // the groups the server can still join.
    tcatModule.getTcatService().getServerGroups(false, new AbstractCallback<List<ServerGroup>>(menuPanel) {

      @Override
      public void onCallSuccess(final List<ServerGroup> groups) {
        for (ServerGroup g : groups) {
          if (groupStore.findModel(groupFactory.createModel(g)) == null) { //if the server isn't already in the group
            allGroups.add(groupFactory.createModel(g));
          }
        }
      }
    });

    final ComboBox<ModelData> newGroupName = new ComboBox<ModelData>() {

      @Override
      protected void onRender(Element parent, int index) {
        super.onRender(parent, index);
        getListView().setId("SERVER_SETTINGS_GROUPS_COMBO_LIST_ID");
      }
    };
    newGroupName.setLazyRender(false);
    newGroupName.setId("SERVER_SETTINGS_GROUPS_COMBO_ID");

    final Button addGroupButton = new Button("Add");
    addGroupButton.setId("SERVER_SETTINGS_GROUPS_BUTTON_ADD_ID");
    addGroupButton.setEnabled(false);
    addGroupButton.addSelectionListener(new SelectionListener<ButtonEvent>() {

      @Override
      public void componentSelected(ButtonEvent ce) {
        // selectedGroup holds the last combo selection. The Add button is disabled after adding,
        // until another group is selected.
        groupStore.add(selectedGroup);
        // Moves the pick from the choices into the membership, so the same group cannot be added
        // twice.
        allGroups.remove(selectedGroup);
        newGroupName.clearSelections();
        addGroupButton.setEnabled(false);
      }
    });

    newGroupName.setEmptyText("Select a Group...");
    newGroupName.setDisplayField("name");
    newGroupName.setWidth("170px");
    newGroupName.setForceSelection(true);
    newGroupName.setStore(allGroups);
    newGroupName.setTypeAhead(true);
    newGroupName.setTriggerAction(ComboBox.TriggerAction.ALL);
    newGroupName.addSelectionChangedListener(new SelectionChangedListener<ModelData>() {

      public void selectionChanged(SelectionChangedEvent<ModelData> se) {
        // Each combo pick enables Add and records the pick for it.
        addGroupButton.setEnabled(true);
        selectedGroup = se.getSelectedItem();
      }

    });

    container.add(newGroupName);
    container.add(addGroupButton);

    List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
    configs.add(new ColumnConfig("name", "Name", 175));
    // The second column (index 1) holds a delete icon; the cell-click handler below treats any
    // click in that column as a removal.
    ColumnConfig actionConfig = new ColumnConfig("action", "", 25);
    actionConfig.setRenderer(new GridCellRenderer<ModelData>() {

      public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex,
          ListStore<ModelData> store, Grid<ModelData> grid) {
        Image deleteIcon = new Image("images/delete_config.gif");
        deleteIcon.getElement().setId("SERVER_SETTINGS_GROUPS_ICON_DELETE_ID");
        return deleteIcon;
      }
    });
    configs.add(actionConfig);

    ColumnModel cm = new ColumnModel(configs);

    Grid<ModelData> grid = new Grid<ModelData>(groupStore, cm);

    grid.setStripeRows(true);
    grid.setAutoExpandColumn("name");
    grid.setBorders(true);
    grid.setHideHeaders(true);
    grid.setAutoHeight(true);

    grid.addListener(Events.CellClick, new Listener<BaseEvent>() {

      public void handleEvent(BaseEvent be) {

        GridEvent ge = (GridEvent) be;
        // Removal moves the group back into allGroups, so it can be re-added before saving.
        if (ge.getColIndex() == 1) {
          ModelData data = groupStore.getAt(ge.getRowIndex());
          groupStore.remove(data);
          allGroups.add(data);
        }
      }
    });

    container.add(grid, WidgetHelper.colspan(2));

    return container;
  }

  private LayoutContainer createServerEnvironmentVariableGridPanel() {
    LayoutContainer gridContainer = new LayoutContainer();
    gridContainer.setWidth(350);

    TableLayout layout = new TableLayout(3);
    layout.setCellVerticalAlign(Style.VerticalAlignment.TOP);
    layout.setCellHorizontalAlign(Style.HorizontalAlignment.LEFT);
    gridContainer.setLayout(layout);

    // Holds the server's own variables being edited; sysEnvVariableStore only feeds the name
    // combo's suggestions.
    svrEnvVariableStore = new ListStore<BeanModel>();
    svrEnvVariableStore.setMonitorChanges(true);
    ListStore<BeanModel> sysEnvVariableStore = new ListStore<BeanModel>();

    // systemEnvVars is null until its fetch replies; in that case the name combo offers no
    // suggestions.
    if (systemEnvVars != null) {
      List<EnvironmentVariable> envVars = TcatUIUtil.toEnvironmentVariables(systemEnvVars);
      sysEnvVariableStore.add(envFactory.createModel(envVars));
    }

    // The name combo accepts free text (forceSelection false) and hides its trigger, so it acts as
    // a text field with type-ahead from the system variables.
    svrEnvName = new ComboBox() {

      @Override
      protected void onRender(Element parent, int index) {
        super.onRender(parent, index);
        getListView().setId("SERVER_SETTINGS_ENVIRONMENT_COMBO_LIST_ID");
      }
    };
    svrEnvName.setLazyRender(false);
    svrEnvName.setId("SERVER_SETTINGS_ENVIRONMENT_COMBO_ID");
    svrEnvValue = new TextField<String>();
    svrEnvName.setForceSelection(false);
    svrEnvName.setAllowBlank(false);
    svrEnvName.setTypeAhead(true);
    svrEnvName.setHideTrigger(true);
    svrEnvName.setStore(sysEnvVariableStore);
    svrEnvName.setWidth("100px");
    svrEnvName.setDisplayField("name");
    svrEnvName.setEmptyText("Variable Name");
    svrEnvName.setValidator(new FieldNotEmptyValidator());
    svrEnvName.addSelectionChangedListener(new SelectionChangedListener<ModelData>() {

      // Picking a known system variable copies its current value into the value field as a
      // starting point.
      public void selectionChanged(SelectionChangedEvent<ModelData> se) {
        ModelData selection = se.getSelectedItem();
        if (selection != null) {
          String selectedEnvItem = selection.get("value");
          svrEnvValue.setRawValue(selectedEnvItem);
        }
      }
    });

    svrEnvValue.setAllowBlank(false);
    svrEnvValue.setValidator(new FieldNotEmptyValidator());
    svrEnvValue.setWidth("150px");
    svrEnvValue.setEmptyText("Variable Value");

    Button addEnvButton = new Button("Add");
    addEnvButton.addSelectionListener(new SelectionListener<ButtonEvent>() {

      @Override
      public void componentSelected(ButtonEvent ce) {
        // Both fields must be non-empty. A name already present in the grid is rejected with a
        // message; for example, adding PATH twice fails the second time. Otherwise the new row
        // goes to the top and both inputs are cleared.
        if (svrEnvName.validate() && svrEnvValue.validate()) {
          String varName = svrEnvName.getRawValue();
          String varValue = svrEnvValue.getRawValue();

          EnvironmentVariable sev = new EnvironmentVariable(varName, varValue);
          ListStore<BeanModel> gridStore = svrEnvVariableGrid.getStore();

          BeanModel beanModel = gridStore.findModel("name", varName);

          if (beanModel != null) {
            menuPanel.setMessage("Error: There is already a setting for environment variable " + varName);
            return;
          }
          gridStore.insert(envFactory.createModel(sev), 0);

          svrEnvName.setRawValue("");

          svrEnvValue.setValue("");
          // Clears any invalid marker left on the now-empty required field.
          svrEnvValue.clearInvalid();
        }
      }
    });

    gridContainer.add(svrEnvName);
    gridContainer.add(svrEnvValue);
    gridContainer.add(addEnvButton);

    List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
    // Name and value cells can be edited in place, and blanks are not allowed. The third column
    // (index 2) holds the delete icon used by the click handler below.
    ColumnConfig nameCol = new ColumnConfig("name", "Name", 100);
    ColumnConfig valCol = new ColumnConfig("value", "Value", 150);
    ColumnConfig actionConfig = new ColumnConfig("action", "", 25);
    actionConfig.setRenderer(new GridCellRenderer<ModelData>() {

      public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex,
          ListStore<ModelData> store, Grid<ModelData> grid) {
        return WidgetHelper.deleteImage(tcatModule.getServerConstants().servers_Details_Summary_DeleteProperty(),
            "SERVER_SETTINGS_ENVIRONMENT_ICON_DELETE_ID");

      }
    });

    TextField<String> name = new TextField<String>();
    name.setAllowBlank(false);

    nameCol.setEditor(new CellEditor(name));

    TextField<String> val = new TextField<String>();
    val.setAllowBlank(false);

    valCol.setEditor(new CellEditor(val));

    configs.add(nameCol);
    configs.add(valCol);
    configs.add(actionConfig);

    // Rows start from the server's saved variables; systemEnvVars is not merged into the grid.
    if (server.getEnvironmentVariables() != null) {
      List<EnvironmentVariable> envVars = TcatUIUtil.toEnvironmentVariables(server.getEnvironmentVariables());
      svrEnvVariableStore.add(envFactory.createModel(envVars));
    }

    ColumnModel cm = new ColumnModel(configs);
    GridSelectionModel gsm = new GridSelectionModel();
    gsm.bind(svrEnvVariableStore);
    svrEnvVariableGrid = new EditorGrid<BeanModel>(svrEnvVariableStore, cm);
    svrEnvVariableGrid.setAutoExpandColumn("name");
    svrEnvVariableGrid.setAutoHeight(true);
    svrEnvVariableGrid.setSelectionModel(gsm);
    svrEnvVariableGrid.setHideHeaders(true);

    svrEnvVariableGrid.addListener(Events.CellClick, new Listener<BaseEvent>() {

      @SuppressWarnings("unchecked")
      public void handleEvent(BaseEvent be) {

        GridEvent ge = (GridEvent) be;
        // A click in the delete column removes that row from the store; the change is persisted
        // only by Save.
        if (ge.getColIndex() == 2) {
          BeanModel data = svrEnvVariableStore.getAt(ge.getRowIndex());
          svrEnvVariableStore.remove(data);
        }
      }
    });

    gridContainer.add(svrEnvVariableGrid, WidgetHelper.colspan(3));

    return gridContainer;

  }

  private void save(final boolean updateDeployments) {
    // oldGroups is kept before setGroups replaces it, so the success handler can tell joined
    // groups from left ones.
    final List<ServerGroup> oldGroups = server.getGroups();
    server.setName(serverName.getValue());
    server.setGroups(asList(groupFactory.createModel(groupStore.getModels())));
    // Each grid row is unwrapped into a name/value pair; if two rows share a name after cell
    // editing, the later row's value ends up in the HashMap.
    server.setEnvironmentVariables(asMap(groupFactory.createModel(svrEnvVariableStore.getModels())));
    if (canManageProfiles) {
      // Reads "id" from the chosen profile model; the "None" entry gives null, which clears the
      // server's profile.
      server.setProfileId((String) profileName.getValue().get("id"));
    }
    server.setAgentUrl(agentUrl.getValue());

    // Keeps serverEnvVars in step with the values just set on the server.
    serverEnvVars = server.getEnvironmentVariables();
    tcatModule.getTcatService().saveServer(server, new AbstractCallback<Void>(menuPanel) {

      @Override
      public void onCallSuccess(final Void v) {
        // Example: old groups [A, B] and new groups [B, C] give addToGroup for C and
        // removeFromGroup for A, each with a list holding only this server's id and the flag true.
        // Their replies are ignored, and the navigation below does not wait for them.
        if (updateDeployments) {
          // The deployments of each group joined or left follow the new membership.
          List<String> ids = new ArrayList<String>();
          ids.add(server.getId());
          AbstractCallback<Void> done = new AbstractCallback<Void>(menuPanel) {
            @Override
            public void onCallSuccess(final Void result) {
            }
          };
          for (ServerGroup g : server.getGroups()) {
            if (!oldGroups.contains(g)) {
              tcatModule.getTcatService().addToGroup(ids, g.getId(), true, done);
            }
          }
          for (ServerGroup g : oldGroups) {
            if (!server.getGroups().contains(g)) {
              tcatModule.getTcatService().removeFromGroup(ids, g.getId(), true, done);
            }
          }
        }
        // The menu and panel heading are refreshed with the new name before navigating to the
        // server's page with an info message.
        menuPanel.updateServer(server);
        serverInfoPanel.getContentPanel().setHeading(ServerInfoPanel.SERVER_PANEL_LABEL + server.getName());
        tcatModule.getGalaxy().setInfoMessageAndGoto("server/" + server.getId(), "Server Settings Saved.");
      }

      @Override
      public void onCallFailure(final Throwable caught) {
        // On failure the view stays in edit mode with the entered values.
        menuPanel.setMessage("Error saving server settings.");
      }
    });
  }

  /**
   * A "yes" answer saves and moves deployments with the membership change. "cancel" abandons the
   * save and keeps editing, and any other button saves without touching deployments.
   */
  protected void warnSaveServer() {
    Listener<MessageBoxEvent> listener = new Listener<MessageBoxEvent>() {

      @Override
      public void handleEvent(final MessageBoxEvent ce) {
        Button btn = ce.getButtonClicked();
        boolean updateDeployments = false;
        if ("yes".equals(btn.getItemId())) {
          updateDeployments = true;
        }
        if ("cancel".equals(btn.getItemId())) {
          return;
        }
        save(updateDeployments);
      }
    };
    ExtendedMessageBox.confirmCancel("", tcatModule.getServerConstants().servers_ModifyGroupConf(), listener);
  }

  /**
   * On failure only a log entry is written, so systemEnvVars keeps its previous value, which is
   * null on the first try.
   */
  protected void fetchSystemEnvironmentVariables(Server server) {
    tcatModule.getTcatService().getEnvironmentVariables(server.getId(),
        new AbstractCallback<Map<String, String>>(menuPanel) {

          @Override
          public void onCallFailure(final Throwable caught) {
            GWT.log("Failure to fetch system environment variables", null);
          }

          @Override
          public void onCallSuccess(final Map<String, String> remoteSystemEnvVars) {
            systemEnvVars = remoteSystemEnvVars;
          }
        });
  }

  /**
   * Each element is expected to wrap a BeanModel whose bean is a ServerGroup, which is what
   * createModel on a store's models yields; hence the two getBean calls.
   */
  protected static List<ServerGroup> asList(List<BeanModel> beanmodels) {
    List<ServerGroup> list = new ArrayList<ServerGroup>();

    for (Iterator<BeanModel> i = beanmodels.iterator(); i.hasNext();) {
      BeanModel sg = i.next();
      BeanModel sgx = (BeanModel) sg.getBean();
      ServerGroup group = (ServerGroup) sgx.getBean();
      list.add(group);
    }

    return list;
  }

  /**
   * Same double unwrapping as asList, yielding EnvironmentVariable beans; a duplicate name keeps
   * the last value put.
   */
  protected static Map<String, String> asMap(List<BeanModel> beanmodels) {
    Map<String, String> map = new HashMap<String, String>();

    for (Iterator<BeanModel> i = beanmodels.iterator(); i.hasNext();) {
      BeanModel row = i.next();
      BeanModel inner = (BeanModel) row.getBean();
      EnvironmentVariable v = (EnvironmentVariable) inner.getBean();
      map.put(v.getName(), v.getValue());
    }

    return map;
  }

  /**
   * Builds a two-column name/value list that scrolls past 350px. The server's own variables come
   * first; with showAllVars, system variables follow, except those the server overrides by name.
   * Example: server {JAVA_OPTS} and system {JAVA_OPTS, PATH} show JAVA_OPTS with the server's
   * value, then PATH.
   */
  private LayoutContainer renderVariablePanel() {
    TableLayout tl = new TableLayout(2);
    tl.setCellSpacing(2);
    tl.setCellVerticalAlign(Style.VerticalAlignment.TOP);

    LayoutContainer envPanel = new LayoutContainer(tl);
    envPanel.setId("SERVER_SETTINGS_ENVIRONMENT_CONTAINER_ID");
    envPanel.setWidth(500);
    envPanel.setScrollMode(Style.Scroll.AUTO);
    envPanel.setStyleAttribute("max-height", "350px");

    List<EnvironmentVariable> envVars;
    // Re-reads the server's map on each render, so the list reflects the last fetched or saved
    // server.
    serverEnvVars = server.getEnvironmentVariables();
    if (serverEnvVars != null) {
      envVars = TcatUIUtil.toEnvironmentVariables(serverEnvVars);
      for (EnvironmentVariable v : envVars) {
        envPanel.add(new Label(v.getName()));
        envPanel.add(new Label(v.getValue()));
      }
    }

    List<EnvironmentVariable> sysEnvVars;
    if (showAllVars) {
      if (systemEnvVars != null) {
        sysEnvVars = TcatUIUtil.toEnvironmentVariables(systemEnvVars);
        for (EnvironmentVariable v : sysEnvVars) {

          if (serverEnvVars != null && serverEnvVars.containsKey(v.getName())) {
            continue;
          }

          envPanel.add(new Label(v.getName()));
          envPanel.add(new Label(v.getValue()));
        }
      }
    }

    return envPanel;
  }

}
