package com.garletia.console.client.dashboard.portlet;

import com.extjs.gxt.ui.client.data.BaseModelData;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.dashboard.DashboardPanel;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;

import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;

/**
 * A dashboard portlet. Its panel is built by getRenderPanel() when the portlet is first rendered,
 * so after the subclass constructor has run. On a dashboard it gets a toolbar to refresh, edit
 * (when it has settings) and remove it. The errors of its calls show at the top of its panel.
 */
public abstract class AbstractDashboardPortlet extends LayoutContainer implements ErrorPanel {

    private final AbstractConsoleModule consoleModule;
    private final PortletDefinition portletDefinition;
    private final PortletDefinitionType portletDefinitionType;
    private final String serverId;
    private final FlowPanel messages = new FlowPanel();
    private DashboardPanel dashboardPanel;

    public AbstractDashboardPortlet(AbstractConsoleModule consoleModule, PortletDefinition portletDefinition,
                                    PortletDefinitionType portletDefinitionType) {
        // The server comes from the definition. The other constructor lets a caller name the
        // server itself.
        this(consoleModule, portletDefinition, portletDefinitionType, portletDefinition.getServerId());
    }

    public AbstractDashboardPortlet(AbstractConsoleModule consoleModule, PortletDefinition portletDefinition,
                                    PortletDefinitionType portletDefinitionType, String serverId) {
        this.consoleModule = consoleModule;
        this.portletDefinition = portletDefinition;
        this.portletDefinitionType = portletDefinitionType;
        this.serverId = serverId;
        addStyleName("dashboard-portlet");
    }

    @Override
    protected void onRender(Element parent, int index) {
        super.onRender(parent, index);
        // The panel is built at render time, not in the constructor, so getRenderPanel overrides
        // can use fields of the subclass.
        add(getRenderPanel());
    }

    /**
     * @return the portlet's panel: the one built here holds the toolbar and the messages, and
     *         subclasses add their content to it.
     */
    protected ContentPanel getRenderPanel() {
        ContentPanel panel = new ContentPanel();
        panel.setHeading(getHeading());
        panel.setCollapsible(true);
        panel.setAutoHeight(true);
        panel.setBodyStyle("padding: 4px");
        // Only a portlet placed on a dashboard gets the Refresh, Edit and Remove toolbar.
        // setDashboardPanel must therefore run before render, and a portlet never given a panel
        // has none.
        if (dashboardPanel != null) {
            panel.setTopComponent(createToolbar());
        }
        // Messages are added before any subclass content, so errors show at the top of the panel.
        panel.add(messages);
        return panel;
    }

    private ToolbarButtonBar createToolbar() {
        ToolbarButtonBar toolbar = new ToolbarButtonBar();
        toolbar.add(new FillToolItem());
        toolbar.add(new ToolbarButton("Refresh", new SelectionListener<ToolbarButtonEvent>() {
            public void componentSelected(ToolbarButtonEvent event) {
                refresh();
            }
        }));
        // Edit is offered only when the portlet has settings. The Edit and Remove buttons call the
        // dashboard panel, which is set whenever this toolbar exists.
        if (hasConfiguration()) {
            toolbar.add(new ToolbarButton("Edit", new SelectionListener<ToolbarButtonEvent>() {
                public void componentSelected(ToolbarButtonEvent event) {
                    dashboardPanel.editPortlet(AbstractDashboardPortlet.this);
                }
            }));
        }
        toolbar.add(new ToolbarButton("Remove", new SelectionListener<ToolbarButtonEvent>() {
            public void componentSelected(ToolbarButtonEvent event) {
                dashboardPanel.removePortlet(AbstractDashboardPortlet.this);
            }
        }));
        return toolbar;
    }

    /**
     * @return the panel's title: the portlet type's name.
     */
    protected String getHeading() {
        return portletDefinitionType.getName();
    }

    /**
     * Loads the portlet's data again; does nothing before the portlet is rendered.
     */
    public void refresh() {
        // Doing nothing before render lets the dashboard timer call refresh on every portlet,
        // rendered or not.
        if (isRendered()) {
            // Errors from the previous load are cleared before loading again.
            clearErrorMessage();
            doRefresh();
        }
    }

    /**
     * Loads the portlet's data into its rendered panel.
     */
    protected abstract void doRefresh();

    /**
     * Puts the portlet on a dashboard, which gives it the toolbar; call before it is rendered.
     */
    public void setDashboardPanel(DashboardPanel dashboardPanel) {
        this.dashboardPanel = dashboardPanel;
    }

    /**
     * @return whether the portlet has settings, asked when it is added and on Edit.
     */
    public boolean hasConfiguration() {
        // By default a portlet has no settings. Subclasses that return true also override
        // renderConfiguration, validateConfiguration and saveConfiguration.
        return false;
    }

    /**
     * Adds the fields of the portlet's settings to a form.
     */
    public void renderConfiguration(LayoutContainer form) {
    }

    public boolean validateConfiguration() {
        // By default any settings are accepted, so Save always closes the window.
        return true;
    }

    /**
     * Writes the settings from the fields into the portlet definition.
     */
    public void saveConfiguration() {
    }

    public AbstractConsoleModule getConsoleModule() {
        return consoleModule;
    }

    public PortletDefinition getPortletDefinition() {
        return portletDefinition;
    }

    public PortletDefinitionType getPortletDefinitionType() {
        return portletDefinitionType;
    }

    protected String getServerId() {
        return serverId;
    }

    public void setMessage(String message) {
        // setMessage replaces all shown messages; addMessage appends one below the others.
        clearErrorMessage();
        addMessage(message);
    }

    public void addMessage(String message) {
        Label label = new Label(message);
        label.setStyleName("error-panel");
        messages.add(label);
    }

    public void clearErrorMessage() {
        messages.clear();
    }

    /**
     * @return a required, non-editable combo box of models with "id" and "name".
     */
    protected static ComboBox<ModelData> createComboBox(String label, String id) {
        ComboBox<ModelData> combo = new ComboBox<ModelData>();
        combo.setId(id);
        combo.setFieldLabel(label);
        combo.setDisplayField("name");
        // Each combo box gets its own empty store, which addChoice fills.
        combo.setStore(new ListStore<ModelData>());
        combo.setTriggerAction(ComboBox.TriggerAction.ALL);
        combo.setEditable(false);
        // A blank choice fails validation, so settings cannot be saved until a choice is made.
        combo.setAllowBlank(false);
        return combo;
    }

    /**
     * Adds a choice to the combo box, selecting it when its id is selectedId.
     */
    protected static void addChoice(ComboBox<ModelData> combo, String id, String name, String selectedId) {
        BaseModelData model = new BaseModelData();
        model.set("id", id);
        model.set("name", name);
        combo.getStore().add(model);
        // id must not be null. A null selectedId matches no choice and selects nothing.
        if (id.equals(selectedId)) {
            // If several choices share selectedId, the last one added stays selected.
            combo.setValue(model);
        }
    }
}
