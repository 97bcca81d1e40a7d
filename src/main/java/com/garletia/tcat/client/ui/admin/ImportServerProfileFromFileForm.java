/*
 * Runs a two-step import. The multipart form first posts the chosen file to the upload endpoint,
 * whose HTML reply carries an id after "OK ". importProfile then sends that id with the workspace
 * text to the Tcat service. While a request is pending, setEnabled(false) locks both buttons; each
 * outcome turns them back on, and only a successful import adds the profile to the list panel and
 * hides the popup.
 */
package com.garletia.tcat.client.ui.admin;

import com.extjs.gxt.ui.client.data.BaseModelData;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FormEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FileUploadField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.core.client.GWT;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.widget.TcatRegistryOracle;
import com.garletia.tcat.dto.ServerProfile;
import com.garletia.tcat.dto.ServerProfileException;

import org.mule.galaxy.web.client.ui.AbstractErrorHandlingPopup;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * Popup that uploads a server profile file, imports it into a chosen workspace, adds the profile to
 * the list panel and closes.
 */
public class ImportServerProfileFromFileForm extends AbstractErrorHandlingPopup {

    private final ServerProfileListPanel serverProfileListPanel;
    private final TcatModule tcatModule;

    private Button closeBtn;
    private Button submitBtn;
    private ComboBox fwspace;

    public ImportServerProfileFromFileForm(final TcatModule tcatModule, final ServerProfileListPanel serverProfileListPanel) {
        this.tcatModule = tcatModule;
        this.serverProfileListPanel = serverProfileListPanel;

        // The anchor "-20" sizes each field to the form width minus 20 pixels.
        FormData formData = new FormData("-20");
        // The upload endpoint is resolved relative to the GWT module's base URL, one directory up.
        fpanel.setAction(GWT.getModuleBaseURL() + "../artifactUpload.form");
        fpanel.setEncoding(FormPanel.Encoding.MULTIPART);
        fpanel.setMethod(FormPanel.Method.POST);

        FieldSet fieldSet = new FieldSet();
        fieldSet.setHeading("Import Server Profile From File");
        FormLayout layout = new FormLayout();
        layout.setLabelWidth(75);
        fieldSet.setLayout(layout);

        FileUploadField file = new FileUploadField();
        file.setAllowBlank(false);
        file.setFieldLabel("File");
        file.setName("file");
        fieldSet.add(file, formData);

        // Workspace choices come from the registry service; the field posts under the name
        // workspacePath and uses fullPath as its value field.
        TcatRegistryOracle wkspcOracle = new TcatRegistryOracle(tcatModule.getRegistryService(), "Workspace");
        fwspace = wkspcOracle.getComboBox();
        fwspace.setFieldLabel("Workspace");
        fwspace.setAllowBlank(false);
        fwspace.setName("workspacePath");
        fwspace.setValueField("fullPath");
        // Preselects /Applications with a bare model holding only fullPath, so the field is filled
        // without the user choosing from the registry list.
        ModelData defaultModel = new BaseModelData();
        defaultModel.set("fullPath", "/Applications");
        fwspace.setValue(defaultModel);
        fieldSet.add(fwspace, formData);

        fpanel.add(fieldSet);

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
                // Invalid input, such as no file or a blank workspace, stops here with both
                // buttons still enabled.
                if (!fpanel.isValid()) {
                    return;
                }
                submitBtn.setText("Uploading...");
                // Locks both buttons so the popup cannot be closed or submitted again until the
                // upload and import finish.
                setEnabled(false);
                fpanel.submit();
            }
        });
        fpanel.addListener(Events.Submit, new Listener<FormEvent>() {
            public void handleEvent(FormEvent fe) {
                // The reply arrives as HTML, so tags are removed by a non-greedy match before it
                // is read, e.g. "<pre>OK 42</pre>" becomes "OK 42".
                String msg = fe.getResultHtml().replaceAll("\\<.*?\\>", "");
                if (msg.startsWith("OK ")) {
                    // Everything after the three characters "OK " is the uploaded file's id, e.g.
                    // "42".
                    importProfile(msg.substring(3));
                } else {
                    // Any other reply is shown as the error text and the buttons are turned back
                    // on, so the user can try again.
                    setEnabled(true);
                    setMessage(msg);
                }
            }
        });

        fpanel.addButton(submitBtn);
        fpanel.addButton(closeBtn);
    }

    private void importProfile(String fileId) {
        // Sends the raw text shown in the workspace field, not the selected model's fullPath
        // value.
        tcatModule.getTcatService().importServerProfile(fileId, fwspace.getRawValue(),
                new AbstractCallback<ServerProfile>(this) {
                    @Override
                    public void onCallSuccess(ServerProfile serverProfile) {
                        setEnabled(true);
                        serverProfileListPanel.addServerProfile(serverProfile);
                        hide();
                    }

                    public void onCallFailure(final Throwable caught) {
                        setEnabled(true);
                        // The message of a ServerProfileException is shown as it is; any other
                        // failure gets a fixed message.
                        if (caught instanceof ServerProfileException) {
                            setMessage(caught.getMessage());
                        } else {
                            setMessage("Unable to import server profile");
                        }
                    }
                });
    }

    /**
     * Toggles both buttons together. Only re-enabling resets the label to "Add", which undoes the
     * "Uploading..." text set by the submit handler.
     */
    private void setEnabled(boolean enabled) {
        submitBtn.setEnabled(enabled);
        closeBtn.setEnabled(enabled);
        if (enabled) {
            submitBtn.setText("Add");
        }
    }
}
