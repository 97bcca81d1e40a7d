/*
 * Shows a popup for picking a web application from the repository and one of its versions, and
 * adds that version to the deployment being edited. Selecting an application stores it in
 * selectedItem, empties the version combo and asks the registry service for the items under the
 * application's path. foundItems then fills the version combo and keeps that collection in items.
 * Ok validates both combos, maps the chosen version name back to an ItemInfo from items, and
 * records it in the deployment model and the DeploymentForm. It then resets the combos and hides
 * the popup.
 */
package com.garletia.tcat.client.ui.deployment;

import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.util.TextMetrics;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.google.gwt.user.client.ui.Label;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.util.TcatUIUtil;
import com.garletia.tcat.client.widget.TcatRegistryOracle;
import com.garletia.tcat.dto.ApplicationRef;

import java.util.Collection;

import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.repository.rpc.RegistryServiceAsync;
import org.mule.galaxy.web.client.ui.AbstractErrorHandlingPopup;
import org.mule.galaxy.web.client.ui.validator.FieldNotEmptyValidator;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * A popup form which lets a person pick a web application and one of its versions from the
 * repository and add it to the deployment being edited.
 */
public class AddWebappFromRepositoryForm extends AbstractErrorHandlingPopup {
    
    /**
     * Last collection returned for the selected application's path; getSelectedApplicationVersion
     * searches it to turn a version name back into an ItemInfo.
     */
    private Collection<ItemInfo> items;
    /**
     * Repository item picked in the application combo; set by its Select listener and read by Ok
     * for the application name.
     */
    protected ItemInfo selectedItem;
    
    // Widgets
    private SimpleComboBox<String> appVersionComboBox;
    /**
     * Application picker built by TcatRegistryOracle in createAddToRepoPanel, so it is null until
     * that method has run.
     */
    private ComboBox<ModelData> webappComboBox;
    private final TcatModule tcatModule;
    private final DeploymentForm deploymentForm;

    public AddWebappFromRepositoryForm(TcatModule tcatModule, final DeploymentForm deploymentForm) {
        this.tcatModule = tcatModule;
        this.deploymentForm = deploymentForm;
        // A width of "-20" anchors each field 20 pixels narrower than its container.
        final FormData formData = new FormData("-20");

        FieldSet fieldSet = new FieldSet();
        fieldSet.setHeading("Add Web Application From Repository");
        fieldSet.setAutoWidth(true);
        fpanel.add(fieldSet);
        fieldSet.add(createAddToRepoPanel(), formData);

        Button okBtn = new Button("Ok");
        okBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {

            @Override
            public void componentSelected(ButtonEvent ce) {
                // Both combos use FieldNotEmptyValidator and disallow blanks, so Ok does nothing
                // until an application and a version are chosen.
                if (!webappComboBox.validate() || !appVersionComboBox.validate()) {
                    return;
                }
                
                // The version combo holds only names, so the name is matched against the fetched
                // items to get the id and path.
                final ItemInfo i = getSelectedApplicationVersion();
                
                // Add to model
                ApplicationRef ref = new ApplicationRef();
                // The deployment model gets a reference holding only the version id.
                ref.setId(i.getId());
                deploymentForm.getDeployment().getLatest().addApplication(ref);

                final String name = selectedItem.getName();
                String context = TcatUIUtil.createContextFromWebapp(name);
                // The table row shows the application name from selectedItem and the version name
                // from the matched item; the context is derived from the application name, not the
                // version.
                deploymentForm.addApplication(i.getId(), name, i.getName(), i.getPath(), context);
                
                // Resetting both combos makes the next opening of this popup start blank instead
                // of showing the previous choice.
                appVersionComboBox.removeAll();
                appVersionComboBox.clearSelections();
                appVersionComboBox.setEmptyText("Version");
                
                webappComboBox.clearSelections();
                
                AddWebappFromRepositoryForm.this.hide();
            }
        });

        Button cancelBtn = new Button("Cancel");
        cancelBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {

            @Override
            public void componentSelected(ButtonEvent ce) {
                AddWebappFromRepositoryForm.this.hide();
            }
        });
        fpanel.addButton(okBtn);
        fpanel.addButton(cancelBtn);
        fpanel.setWidth(450);
        getWidget().setWidth("450px");
    }

    /**
     * Builds the application and version combos side by side and wires the application combo to
     * fetch versions on selection.
     */
    private HorizontalPanel createAddToRepoPanel() {
        final RegistryServiceAsync svc = getRegistryService();
        
        TcatRegistryOracle repoOracle = new TcatRegistryOracle(svc, "Artifact");
        this.webappComboBox = repoOracle.getComboBox();
        this.webappComboBox.setAutoWidth(true);
        this.webappComboBox.setMinListWidth(200);
        this.webappComboBox.setAllowBlank(false);
        this.webappComboBox.setValidator(new FieldNotEmptyValidator());
        
        /**
         * When an item is selected, lookup the versions of this item and add them to the App Version box.
         */
        this.webappComboBox.addListener(Events.Select, new Listener<FieldEvent>() {
            public void handleEvent(FieldEvent fe) {
                // The "item" property of the selected list entry carries the ItemInfo that the
                // oracle put there.
                ComboBox<ModelData> source = (ComboBox<ModelData>) fe.getSource();
                ModelData selectedModel = source.getListView().getSelectionModel().getSelectedItem();
                selectedItem = selectedModel.get("item");
                String path = selectedItem.getPath();
                // The version lookup is asynchronous. Until foundItems runs, the version combo is
                // empty, so Ok cannot take a version of the application picked before.
                appVersionComboBox.removeAll();
                appVersionComboBox.clearSelections();
                // Failures are shown in the DeploymentForm's error panel rather than in this
                // popup.
                svc.getItemsInPath(path, new AbstractCallback<Collection<ItemInfo>>(deploymentForm.getErrorPanel()) {
                    public void onCallSuccess(Collection<ItemInfo> items) {
                        foundItems(items);
                    }
                });
                
                // Sizes the panel from the current widths; foundItems resizes again once the
                // versions arrive.
                fpanel.setWidth(appVersionComboBox.getWidth() + webappComboBox.getWidth() + 40);
            }
        });
        
        this.appVersionComboBox = new SimpleComboBox<String>();
        this.appVersionComboBox.setEmptyText("Version");
        this.appVersionComboBox.setFieldLabel("AppVersion");
        this.appVersionComboBox.setAllowBlank(false);
        this.appVersionComboBox.setWidth("100px");
        this.appVersionComboBox.setMinListWidth(100);
        // Not editable and TriggerAction.ALL, so the dropdown always lists every version instead
        // of filtering by typed text.
        this.appVersionComboBox.setEditable(false);
        this.appVersionComboBox.setValidator(new FieldNotEmptyValidator());
        this.appVersionComboBox.setTriggerAction(ComboBox.TriggerAction.ALL);
        
        HorizontalPanel addApplicationPanel = new HorizontalPanel();
        addApplicationPanel.add(this.webappComboBox);
        addApplicationPanel.add(new Label(" "));
        addApplicationPanel.add(this.appVersionComboBox);
        addApplicationPanel.setAutoWidth(true);
        return addApplicationPanel;
    }

    protected ItemInfo getSelectedApplicationVersion() {
        // Returns the first item whose name equals the chosen version name, or null when none
        // matches.
        String name = appVersionComboBox.getValue().getValue();
        for (ItemInfo i : items) {
            if (name.equals(i.getName())) return i;
        }
        return null;
    }

    /**
     * Called from the version lookup callback; replaces items and rebuilds the version list, its
     * width and the popup width.
     */
    protected void foundItems(Collection<ItemInfo> items) {
        this.items = items;
        
        // Populate the App Version combo
        appVersionComboBox.removeAll();
        appVersionComboBox.clearSelections();
        String value = "";
        // The version combo is sized to its widest entry plus 10 pixels, between 100 and 700; for
        // example, a name measuring 150 pixels gives 160, and one measuring 800 gives 700.
        int maxWidth = 100;
        final TextMetrics metrics = TextMetrics.get();
        for (ItemInfo i : items) {
            value = i.getName();
            appVersionComboBox.add(value);
            final int width = metrics.getWidth(value) + 10;
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        
        // Set the width
        appVersionComboBox.setWidth(maxWidth > 700 ? 700 : maxWidth);
        
        // Sets value immediately if present in set
        appVersionComboBox.setSimpleValue(value);
        
        fpanel.setWidth(appVersionComboBox.getWidth() + webappComboBox.getWidth() + 40);
        // The popup itself is widened to match the panel: version width plus application width
        // plus 40 pixels.
        this.setWidth("" + fpanel.getWidth() + "px");
    }

    private RegistryServiceAsync getRegistryService() {
        return tcatModule.getRepositoryModule().getRegistryService();
    }


}
