/*
 * Edits one AlertDefinition. showPage either starts a blank definition or fetches a stored one,
 * and render rebuilds the whole form around it. Choosing a type asks the module's renderer factory
 * for that type's renderer, which draws its fields into rendererPanel. On save the renderer's
 * populateDTO runs before that same alert object goes to the service. Save, Cancel and a confirmed
 * delete all end on the alerts history token.
 */
package com.garletia.console.client.alert;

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
import com.extjs.gxt.ui.client.widget.Info;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.alert.renderer.AbstractAlertTypeRenderer;

import java.util.List;

import org.mule.galaxy.web.client.ui.field.BasicComboBox;
import org.mule.galaxy.web.client.ui.field.RequiredTextField;
import org.mule.galaxy.web.client.ui.panel.AbstractShowable;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * Pages `alerts/new` and `alerts/<id>`: the alert's name and type, then the fields of the type's
 * renderer; "Save" validates them, copies them into the alert and stores it.
 */
public class AlertForm extends AbstractShowable {
    private final AlertModule alertModule;
    private final AlertMenuPanel menuPanel;
    /**
     * The only widget of the page; render empties and refills it for each alert shown.
     */
    private final FlowPanel panel = new FlowPanel();
    /**
     * The same object is passed to createRenderer and later to saveAlertDefinition.
     */
    private AlertDefinition alert;
    private AbstractAlertTypeRenderer renderer;
    /**
     * Type id of the renderer on screen, so showRenderer can skip rebuilding when the same type is
     * selected again.
     */
    private String currentType;
    private TextField<String> nameField;
    private ComboBox<ModelData> typeCombo;
    private Label helpLabel;
    private LayoutContainer rendererPanel;

    public AlertForm(AlertModule alertModule, AlertMenuPanel menuPanel) {
        this.alertModule = alertModule;
        this.menuPanel = menuPanel;
        initWidget(panel);
    }

    /**
     * params: ["new"] for a new alert, [id] for a stored one.
     */
    @Override
    public void showPage(List<String> params) {
        super.showPage(params);
        panel.clear();
        // An empty parameter list counts as "new", so both an empty list and ["new"] render a
        // blank definition.
        if (params.size() == 0 || "new".equals(params.get(0))) {
            render(new AlertDefinition());
        } else {
            // Any other first parameter is taken as an id. The page stays blank until the call
            // succeeds, because only onCallSuccess renders.
            alertModule.getAlertService().getAlertDefinition(params.get(0), new AbstractCallback<AlertDefinition>(menuPanel) {
                public void onCallSuccess(AlertDefinition result) {
                    render(result);
                }
            });
        }
    }

    private void render(AlertDefinition alertDefinition) {
        alert = alertDefinition;
        // Reset so that nothing carries over from the previous alert. Without clearing
        // currentType, an alert of the same type would skip showRenderer and keep a renderer bound
        // to the old object.
        renderer = null;
        currentType = null;
        panel.clear();

        ContentPanel contentPanel = new FullContentPanel();
        // A definition without an id has never been saved; the same test decides below whether
        // Delete is offered.
        contentPanel.setHeading(alert.getId() == null ? "New Alert" : "Edit Alert: " + alert.getName());
        FormPanel form = new FormPanel();
        form.setHeaderVisible(false);
        form.setBorders(false);
        form.setLabelWidth(120);

        nameField = new RequiredTextField();
        nameField.setId("ALERT_NAME_ID");
        nameField.setFieldLabel("Name");
        nameField.setValue(alert.getName());
        form.add(nameField);

        ListStore<ModelData> types = new ListStore<ModelData>();
        // Each type becomes a model with "id" and "name" keys: the combo displays name, and the
        // listener reads id.
        for (AlertDefinitionType type : alertModule.getAlertTypeRendererFactory().getTypes()) {
            ModelData model = new BaseModelData();
            model.set("id", type.getId());
            model.set("name", type.getName());
            types.add(model);
        }
        typeCombo = new BasicComboBox<ModelData>();
        typeCombo.setId("ALERT_TYPE_ID");
        typeCombo.setFieldLabel("Type");
        typeCombo.setDisplayField("name");
        typeCombo.setStore(types);
        typeCombo.setAllowBlank(false);
        typeCombo.addSelectionChangedListener(new SelectionChangedListener<ModelData>() {
            @Override
            public void selectionChanged(SelectionChangedEvent<ModelData> se) {
                // The selected item is null when the selection is cleared; the previous renderer
                // then stays in place.
                if (se.getSelectedItem() != null) {
                    showRenderer((String) se.getSelectedItem().get("id"));
                }
            }
        });
        form.add(typeCombo);

        helpLabel = new Label();
        form.add(helpLabel);
        FormLayout layout = new FormLayout();
        layout.setLabelWidth(120);
        rendererPanel = new LayoutContainer(layout);
        form.add(rendererPanel);

        form.addButton(new Button("Save", new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                save();
            }
        }));
        form.addButton(new Button("Cancel", new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                History.newItem("alerts");
            }
        }));
        if (alert.getId() != null) {
            form.addButton(new Button("Delete", new SelectionListener<ButtonEvent>() {
                @Override
                public void componentSelected(ButtonEvent ce) {
                    confirmDelete();
                }
            }));
        }
        contentPanel.add(form);
        panel.add(contentPanel);

        // For a new alert the type is null, so no renderer fields appear until the user picks a
        // type.
        if (alert.getType() != null) {
            typeCombo.setValue(types.findModel("id", alert.getType()));
        }
    }

    private void showRenderer(String type) {
        // Choosing the current type again returns early, so fields already edited are not rebuilt.
        if (type.equals(currentType)) {
            return;
        }
        currentType = type;
        rendererPanel.removeAll();
        // A new renderer for each type change; removeAll above has already dropped the old
        // renderer's fields.
        renderer = alertModule.getAlertTypeRendererFactory().createRenderer(type, alert, menuPanel);
        helpLabel.setText(renderer.getHelpText());
        renderer.render(rendererPanel);
        // layout(true) forces the container to lay out the newly added fields.
        rendererPanel.layout(true);
    }

    private void save() {
        // &= evaluates both validations, and renderer.validate is tried before !ok, so every
        // invalid field is marked in one click.
        boolean ok = nameField.validate();
        ok &= typeCombo.validate();
        // renderer is null until a type is chosen, so Save does nothing before then.
        if (renderer == null || !renderer.validate() || !ok) {
            return;
        }
        // The name and the renderer's values are copied only after all checks pass.
        alert.setName(nameField.getValue());
        renderer.populateDTO();
        alertModule.getAlertService().saveAlertDefinition(alert, new AbstractCallback<String>(menuPanel) {
            public void onCallSuccess(String id) {
                Info.display("Alerts", "Alert " + alert.getName() + " saved.");
                History.newItem("alerts");
            }
        });
    }

    private void confirmDelete() {
        MessageBox.confirm("Confirm", "Are you sure you want to delete this alert?", new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent be) {
                // Only the Yes button deletes; any other button leaves the alert as it is.
                if (Dialog.YES.equals(be.getButtonClicked().getItemId())) {
                    // Reachable only for a stored alert, because the Delete button is added only
                    // when the alert has an id.
                    alertModule.getAlertService().deleteAlertDefinition(alert.getId(), new AbstractCallback<Void>(menuPanel) {
                        public void onCallSuccess(Void result) {
                            History.newItem("alerts");
                        }
                    });
                }
            }
        });
    }
}
