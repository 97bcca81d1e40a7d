/*
 * Popup form that uploads a WAR file, registers it as a versioned registry item and adds it to the
 * owning DeploymentForm. Submit validates the form and posts it to artifactUpload.form; the Submit
 * event reads an "OK <id>" file id from the server reply, works out an item name, and calls
 * addVersionedItem with that id as the "artifact" version property. When a model is given, the
 * form adds a new version of an existing application: workspace and name are prefilled,
 * contextPath is carried along, and on success the old entry is removed from the DeploymentForm.
 * setEnabled locks both buttons during the upload and unlocks them after a failure.
 */
package com.garletia.tcat.client.ui.deployment;

import com.extjs.gxt.ui.client.data.BaseModelData;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FormEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FileUploadField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.widget.TcatRegistryOracle;
import com.garletia.tcat.dto.ApplicationRef;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.mule.galaxy.repository.rpc.WType;
import org.mule.galaxy.web.client.ui.AbstractErrorHandlingPopup;
import org.mule.galaxy.web.client.ui.validator.RegexValidator;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

public class UploadForm extends AbstractErrorHandlingPopup {
    /**
     * Default version text is an eight-digit date, a dash, then hours:minutes.
     */
    private static DateTimeFormat VERSION_FORMATTER = DateTimeFormat.getFormat("yyyyMMdd-HH:mm");

    /**
     * Set from the upload reply in the Submit handler and read by addItem as the "artifact"
     * version property.
     */
    private String fileId;
    /**
     * Registry types keyed by id; getTypeByName looks them up by display name.
     */
    private final Map<String, WType> types;
    private final DeploymentForm deploymentForm;

    private Button closeBtn;
    private Button submitBtn;
    private ComboBox fwspace;
    private TextField<String> fname;
    private TextField<String> fversion;
    private final TcatModule tcatModule;
    private boolean isNewVersion;
    private BeanModel model;
    private String contextPath;
    private FileUploadField file;

    public UploadForm(final TcatModule tcatModule,
                      DeploymentForm deploymentForm,
                      Map<String, WType> types,
                      BeanModel model) {
        this.tcatModule = tcatModule;
        this.deploymentForm = deploymentForm;
        this.types = types;

        // A non-null model switches the popup to new-version mode.
        if (model != null) {
            isNewVersion = true;
            this.model = model;
            contextPath = model.get("contextPath");
        }

        // Anchors each field to the form width minus 20 pixels.
        final FormData formData = new FormData("-20");

        fpanel.setAction(GWT.getModuleBaseURL() + "../artifactUpload.form");
        FieldSet fieldSet = new FieldSet();
        fieldSet.setHeading("Add New Web Application");
        FormLayout layout = new FormLayout();
        layout.setLabelWidth(75);
        fieldSet.setLayout(layout);

        final FileUploadField file = new FileUploadField();
        file.setAllowBlank(false);
        file.setFieldLabel("File");
        file.setName("file");
        file.setValidator(new RegexValidator(".*\\.war") {
            @Override
            public boolean validate(Object value) {
                // An empty upload field is rejected before the pattern check.
                if (value == null)
                    return false;
                return !super.validate(value);
            }

            // Returning null marks the field valid; any returned string is shown as the field
            // error.
            public String validate(Field<?> field, String s) {
                if (validate(s.trim()))
                    return null;
                return "Only WAR files can be used for deployments";
            }
        });

        fieldSet.add(file, formData);
        fpanel.add(fieldSet);

        FieldSet advFieldSet = new FieldSet();
        advFieldSet.setHeading("Advanced Options");
        advFieldSet.setCollapsible(true);
        // Starts collapsed; every field in it has a default, so a plain upload needs no changes
        // here.
        advFieldSet.collapse();

        layout = new FormLayout();
        layout.setLabelWidth(75);
        advFieldSet.setLayout(layout);

        TcatRegistryOracle wkspcOracle = new TcatRegistryOracle(tcatModule.getRegistryService(), "Workspace");
        fwspace = wkspcOracle.getComboBox();
        fwspace.setFieldLabel("Workspace");
        fwspace.setAllowBlank(false);
        fwspace.setName("workspacePath");
        // The combo's value is a model whose fullPath is the workspace path, so a default model
        // carrying only fullPath is enough to preset it.
        fwspace.setValueField("fullPath");
        String path;
        // A new version stays in its application's workspace; a fresh upload defaults to
        // /Applications.
        if (isNewVersion) {
            path = ((ApplicationRef)model.getBean()).getWorkspace();
        } else {
            path = "/Applications";
        }
        ModelData defaultModel = new BaseModelData();
        defaultModel.set("fullPath", path);
        fwspace.setValue(defaultModel);
        advFieldSet.add(fwspace, formData);

        fname = new TextField<String>();
        fname.setFieldLabel("Name");
        // Blank is allowed because the Submit handler falls back to the uploaded file's name.
        fname.setAllowBlank(true);
        // Field names are registry type ids, so the posted form keys these values by the
        // "Artifact" and "Artifact Version" type ids.
        fname.setName(getTypeByName("Artifact").getId());
        if (isNewVersion) {
            fname.setValue((String) model.get("name"));
        }
        advFieldSet.add(fname, formData);

        fversion = new TextField<String>();
        fversion.setFieldLabel("Version");
        fversion.setAllowBlank(false);
        fversion.setName(getTypeByName("Artifact Version").getId());
        // Prefilled with the current time, so each upload gets a distinct version by default.
        fversion.setValue(VERSION_FORMATTER.format(new Date()));
        advFieldSet.add(fversion, formData);

        fpanel.add(advFieldSet);

        closeBtn = new Button("Close");
        closeBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                hide();
            }
        });

        submitBtn = new Button("Add");
        submitBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {

            @Override
            public void componentSelected(ButtonEvent ce) {
                // An invalid form never uploads; otherwise the buttons are locked so the upload
                // cannot be sent twice.
                if (!fpanel.isValid()) return;
                submitBtn.setText("Uploading...");
                setEnabled(false);
                fpanel.submit();
            }
        });
        fpanel.addListener(Events.Submit, new Listener<FormEvent>() {
            @Override
            public void handleEvent(FormEvent fe) {
                final WType artifactType = getTypeByName("Artifact");
                final WType avType = getTypeByName("Artifact Version");

                // A null id means determineFileId has already shown the server's message.
                fileId = determineFileId(fe.getResultHtml());
                // An error reply has been shown; no version is added without its file.
                if (fileId == null) {
                    setEnabled(true);
                    return;
                }

                String name = fname.getRawValue();
                if (name == null || name.isEmpty()) {
                    name = file.getValue();
                    // keep only the file name, dropping any path the browser reports
                    if (name.contains("/")) {
                        String[] split = name.split("/");
                        name = split[split.length - 1];
                    }
                    // Either separator is handled: "C:\dir\app.war" and "/home/u/app.war" both
                    // become "app.war".
                    if (name.contains("\\")) {
                        String[] split = name.split("\\\\");
                        name = split[split.length - 1];
                    }
                }

                // Uses the combo's raw text as the parent path, not the selected model.
                addItem(fwspace.getRawValue(), name, fversion.getRawValue(), artifactType.getId(), avType.getId());
            }
        });

        fpanel.addButton(submitBtn);
        fpanel.addButton(closeBtn);

    }

    /**
     * Registers the uploaded file as a new item version under itemParent. The item properties map
     * is empty, and the only version property links the upload's fileId.
     */
    private void addItem(final String itemParent, final String itemName, final String itemVersion, String typeId, String versionTypeId) {
        Map<String, Serializable> versionProperties = new HashMap<String, Serializable>();
        versionProperties.put("artifact", fileId);

        tcatModule.getRegistryService().addVersionedItem(itemParent, itemName,
                                  itemVersion, null, typeId, versionTypeId,
                                  new HashMap<String, Serializable>(), versionProperties,
                                  new AbstractCallback<String>(this, false) {
                                      @Override
                                      public void onCallSuccess(String id) {
                                          // For example "/Applications" + "app.war" + a version
                                          // gives "/Applications/app.war/<version>", passed to the
                                          // form along with contextPath.
                                          final String fullPath = itemParent + "/" + itemName + "/" + itemVersion;
                                          deploymentForm.addApplication(id, itemName, itemVersion, fullPath, contextPath);
                                          hide();
                                          // The new version is added first and the entry it
                                          // replaces is removed afterwards.
                                          if (isNewVersion) {
                                              deploymentForm.removeApplication(model);
                                          }
    
                                      }

                                      // Re-enables the buttons so the user can retry; two known
                                      // exceptions get specific messages, and any other error goes
                                      // to the default failure handling.
                                      public void onCallFailure(Throwable caught) {
                                          setEnabled(true);
                                          if (caught instanceof ItemExistsException) {
                                              setMessage("An item with that name already exists.");
                                          } else if (caught instanceof ItemNotFoundException) {
                                              setMessage("A workspace with that name could not be found.");
                                          } else {
                                              super.onFailure(caught);
                                          }
                                      }

                                  });
    }

    /**
     * Linear scan over all types: if several share the name the last one wins, and null is
     * returned when none match.
     */
    private WType getTypeByName(String name) {
        WType found = null;
        for (WType type : types.values()) {
            if (name.equals(type.getName())) {
                found = type;
            }
        }
        return found;
    }

    private String determineFileId(String msg) {
        // Strips tags non-greedily, so a reply "<pre>OK 123</pre>" becomes "OK 123" and yields id
        // "123"; any other reply text is shown as the message and null is returned.
        msg = msg.replaceAll("\\<.*?\\>", "");
        String theFileId = null;
        if (msg.startsWith("OK ")) {
            theFileId = msg.substring(3);
        } else {
            setMessage(msg);
        }
        return theFileId;
    }

    private void setEnabled(boolean enabled) {
        submitBtn.setEnabled(enabled);
        closeBtn.setEnabled(enabled);

        // The label goes back to "Add" only on enabling; the submit handler sets "Uploading..."
        // itself before disabling.
        if (enabled)
            submitBtn.setText("Add");
    }

}
