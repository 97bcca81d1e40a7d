/*
 * Builds an "Add Server" page with a form for a server name and an agent URL, and registers the
 * server through the asynchronous service once both fields validate. doShowPage assembles the
 * widgets into the inherited panel. The Add button, or Enter anywhere in the form, runs the same
 * validation and then calls registerServer. registerServer shows a wait box and sends the request.
 * On reply it either reports the error in the menu panel or refreshes the "all" group and
 * navigates to the new server's page.
 */
package com.garletia.tcat.client.ui.server;

import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.util.KeyNav;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.ButtonBar;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.form.Validator;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.user.client.History;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.client.util.TcatUIUtil;

import org.mule.galaxy.web.client.ui.dialog.ExtendedMessageBox;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.validator.FieldNotEmptyValidator;
import org.mule.galaxy.web.client.ui.validator.UrlValidator;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class ServerForm extends AbstractFlowComposite {

    /**
     * Menu panel that shows error messages, owns the server group list and supplies the service
     * used for registration.
     */
    private final ServerMenuPanel menuPanel;

    private final TcatModule tcatModule;

    public ServerForm(final ServerMenuPanel menuPanel, final TcatModule tcatModule) {
        this.tcatModule = tcatModule;
        this.menuPanel = menuPanel;
    }

    @Override
	public void doShowPage() {
	    super.doShowPage();

		ContentPanel contentPanel = new FullContentPanel();
		contentPanel.setHeading("Add Server");

		InlineHelpPanel help = new InlineHelpPanel(
				tcatModule.getServerConstants().newServerDlg_Tip());
		contentPanel.setTopComponent(help);

		ContentPanel formPanel = new PaddedContentPanel();
		formPanel.setStyleAttribute("paddingLeft", "23px");
		formPanel.setLayout(new FormLayout());

		final TextField<String> name = new TextField<String>();
		name.setId("SERVER_NEW_NAME_ID");
		// Extends the not-empty check. The slash test runs only when the base check returned null,
		// so an empty name gets the base message. A name such as "web/1" fails with the slash
		// message.
		Validator nameValidator = new FieldNotEmptyValidator() {
		    @Override
		    public String validate(Field<?> field, String value) {
		        String msg = super.validate(field, value);
		        if(msg == null && value.contains("/")) msg = "Server name can not contain '/'.";
		        return msg;
		    }
		};
        name.setValidator(nameValidator);
		name.setFieldLabel("Server Name");
		name.setAllowBlank(false);

		final TextField<String> url = new TextField<String>();
		url.setId("SERVER_NEW_AGENT_URL_ID");
		url.setValidator(new UrlValidator());
		url.setFieldLabel("Tcat Agent URL");
		url.setAllowBlank(false);
		// The field starts with a local default URL, which the UrlValidator checks like any typed
		// value.
		url.setValue("http://localhost:8080/agent");
		url.setToolTip("The complete Url with port, e.g., http://localhost:8080/agent");

		formPanel.add(name);
		formPanel.add(url);

		final Button submitButton = new Button("Add");
		submitButton.setId("SERVER_NEW_BUTTON_ADD_ID");
		submitButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent be) {
				// Because && short-circuits, a failing name means the URL field is not validated
				// on that click, so only the name's error shows. Registration happens only when
				// both fields pass.
				if (name.validate() && url.validate()) {
					registerServer(name.getValue(), url.getValue());
				}
			}
		});

		Button cancelButton = new Button("Cancel");
		cancelButton.setId("SERVER_NEW_BUTTON_CANCEL_ID");
		cancelButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent be) {
				// Cancel returns to the all-servers list through history and empties this page's
				// panel.
				History.newItem("servers/all");
				panel.clear();
			}
		});

		ButtonBar buttonBar = new ButtonBar();
		buttonBar.add(submitButton);
		buttonBar.add(cancelButton);

		// Enter in the form acts like the Add button
		new KeyNav<ComponentEvent>(formPanel) {
			public void onEnter(ComponentEvent ce) {
				// Firing Select on the button reuses its listener, so Enter goes through the same
				// validation as a click.
				submitButton.fireEvent(Events.Select);
			}
		};

		formPanel.add(buttonBar);

		contentPanel.add(formPanel);
		panel.add(contentPanel);
	}

	/**
	 * Sends the registration with the name and agent URL and null as the third argument. The wait
	 * box is closed in both the failure and the success callback.
	 */
	private void registerServer(final String name, final String url) {
		// Clears any earlier error so that a message shown after this call belongs to this
		// attempt.
		menuPanel.clearErrorMessage();

        final MessageBox box = ExtendedMessageBox.wait("Progress", "Registering your server...", "Communicating with agent...");


        AbstractCallback<String> callback = new AbstractCallback<String>(menuPanel) {
            public void onCallFailure(Throwable caught) {
                // The server name is passed for the template's {0} placeholder.
                menuPanel.setMessage(TcatUIUtil.getExceptionMessage(
                        caught, name, "Could not register server {0}"));
				box.close();
            }

            @Override
			public void onCallSuccess(String id) {
                // Selects the "all" group and clears its servers, then navigates to "server/<id>",
                // for example "server/17" for a returned id of 17.
                menuPanel.selectServerGroup("all");
                menuPanel.clearServers("all");
				History.newItem("server/" + id);
				box.close();
			}
		};

		TcatServiceAsync tcatService = menuPanel.getTcatModule().getTcatService();
		tcatService.register(name, url, null, callback);

	}

}
