/*
 * Shows a popup that imports a server profile from a URL into a chosen registry workspace and adds
 * the result to a ServerProfileListPanel. The constructor builds the URL field and a workspace
 * combo box in fpanel and wires Add and Close. Add validates the form, relabels itself and calls
 * retrieveProfileFromURL, which sends both inputs to the Tcat service. The asynchronous callback
 * re-enables the buttons through setEnabled, then either passes the profile to the list panel and
 * hides the popup, or shows an error and keeps it open.
 */
package com.garletia.tcat.client.ui.admin;

import com.extjs.gxt.ui.client.data.BaseModelData;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.widget.TcatRegistryOracle;
import com.garletia.tcat.dto.ServerProfile;
import com.garletia.tcat.dto.ServerProfileException;

import org.mule.galaxy.web.client.ui.AbstractErrorHandlingPopup;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class ImportServerProfileFromURLForm extends AbstractErrorHandlingPopup {

    private final ServerProfileListPanel serverProfileListPanel;
    private final TcatModule tcatModule;

    private Button closeBtn;
    private Button submitBtn;
    private ComboBox fwspace;

    public ImportServerProfileFromURLForm(final TcatModule tcatModule, final ServerProfileListPanel serverProfileListPanel) {
        this.tcatModule = tcatModule;
        this.serverProfileListPanel = serverProfileListPanel;

        // Anchor spec shared by both fields: each spans the form width less 20 pixels.
        FormData formData = new FormData("-20");

        FieldSet fieldSet = new FieldSet();
        fieldSet.setHeading("Import Server Profile From URL");
        FormLayout layout = new FormLayout();
        layout.setLabelWidth(75);
        fieldSet.setLayout(layout);

        final TextField<String> url = new TextField();
        url.setAllowBlank(false);
        url.setFieldLabel("URL");
        url.setName("url");
        url.setValue("http://");
        fieldSet.add(url, formData);

        TcatRegistryOracle wkspcOracle = new TcatRegistryOracle(tcatModule.getRegistryService(), "Workspace");
        fwspace = wkspcOracle.getComboBox();
        fwspace.setFieldLabel("Workspace");
        fwspace.setAllowBlank(false);
        fwspace.setName("workspacePath");
        // The combo's value is the chosen model's fullPath; the default model preset to
        // /Applications lets the required field start filled.
        fwspace.setValueField("fullPath");
        ModelData defaultModel = new BaseModelData();
        defaultModel.set("fullPath", "/Applications");
        fwspace.setValue(defaultModel);
        fieldSet.add(fwspace, formData);

        fpanel.add(fieldSet);

        closeBtn = new Button("Close");
        closeBtn.addSelectionListener( new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                hide();
            }
        });

        submitBtn = new Button("Add");
        submitBtn.addSelectionListener( new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                // Both fields reject blank input, so an empty URL or workspace stops here before
                // any service call.
                if (!fpanel.isValid()) {
                    return;
                }

                // import the profile from the given URL; buttons stay disabled until the call returns
                submitBtn.setText("Retrieving...");
                retrieveProfileFromURL(url.getValue());

                // The reply arrives asynchronously, so disabling after issuing the call still
                // blocks a second Add or Close until it returns; setEnabled(false) keeps the
                // Retrieving... label.
                setEnabled(false);
            }
        });

        fpanel.addButton(submitBtn);
        fpanel.addButton(closeBtn);

    }

    private void retrieveProfileFromURL(final String url) {
        // The workspace is sent as the combo's raw text, the text shown in the field, not as the
        // model's fullPath value.
        tcatModule.getTcatService().importServerProfile(url, fwspace.getRawValue(),
                new AbstractCallback<ServerProfile>(this) {
                    @Override
                    public void onCallSuccess(ServerProfile serverProfile) {
                        // Buttons are re-enabled first on both success and failure so the popup is
                        // not left locked after a reply.
                        setEnabled(true);
                        serverProfileListPanel.addServerProfile(serverProfile);
                        hide();
                    }

                    public void onCallFailure(final Throwable caught) {
                        setEnabled(true);
                        // A ServerProfileException is shown with its own message; any other
                        // failure gets a generic text, and the popup stays open for another try.
                        if (caught instanceof ServerProfileException) {
                            setMessage(caught.getMessage());
                        } else {
                            setMessage("Unable to import server profile");
                        }
                    }
                });

    }

    /**
     * Toggles both buttons together; the label goes back to Add only when enabling.
     */
    private void setEnabled(boolean enabled) {
        submitBtn.setEnabled(enabled);
        closeBtn.setEnabled(enabled);
        if (enabled) submitBtn.setText("Add");
    }
}
