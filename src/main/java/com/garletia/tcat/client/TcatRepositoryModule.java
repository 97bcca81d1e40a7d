package com.garletia.tcat.client;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.repository.client.RepositoryModule;
import org.mule.galaxy.repository.client.item.ArtifactPanel;
import org.mule.galaxy.repository.client.item.ItemPanel;
import org.mule.galaxy.repository.client.item.WorkspacePanel;
import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.repository.rpc.WApprovalMessage;
import org.mule.galaxy.repository.rpc.WPolicyException;
import org.mule.galaxy.web.client.ui.panel.InlineFlowPanel;

/**
 * Manages repository data (types, panels) known to Tcat and Galaxy repositories.  Also change widgets to work
 * specifically between the two repositories. 
 */
public class TcatRepositoryModule extends RepositoryModule
{
    /**
     * Compared with WApprovalMessage.getMessage(). For these messages, parameter 0 goes into the
     * history token and parameter 1 is the link text.
     */
    public final static String USED_IN_DEPLOYMENT = "USED_IN_DEPLOYMENT";

    /**
     * Modifies the default procedure of workspace creation. This is effectively a virtual method.
     */
    public WorkspacePanel createWorkspacePanel(ItemInfo info, ItemPanel itemPanel) {
        // Both panel overrides send policy failures to this module first and fall back to the
        // default handling only when it returns false.
        return new WorkspacePanel(galaxy, repositoryMenuPanel, info, itemPanel) {
            @Override
            protected void handlePolicyFailures(Throwable caught, WPolicyException ex) {
                if (!TcatRepositoryModule.this.handlePolicyFailures(caught, ex)) {
                    super.handlePolicyFailures(caught, ex);
                }
            }
        };
    }

    /**
     * Modifies the default procedure of artifact creation. This is effectively a virtual method.
     */
    public ArtifactPanel createArtifactPanel(ItemInfo info, ItemPanel itemPanel) {
        return new ArtifactPanel(galaxy, repositoryMenuPanel, info, itemPanel) {
            @Override
            protected void handlePolicyFailures(Throwable caught, WPolicyException ex) {
                if (!TcatRepositoryModule.this.handlePolicyFailures(caught, ex)) {
                    super.handlePolicyFailures(caught, ex);
                }
            }
        };
    }

    /**
     * When a violation occurs, generate a message instead in Galaxy.
     * 
     * @param caught - The encountered exception.
     * @param ex     - The thrown exception.
     * 
     * @return True if the failures were shown as a message, false otherwise.
     */
    protected boolean handlePolicyFailures(Throwable caught, WPolicyException ex) {
        // Builds one message line per item in the failure map that names a deployment. Returns false
        // when none does, so the default handling runs.
        List<Widget> messages = new ArrayList<Widget>();
        for (Map.Entry<ItemInfo, Collection<WApprovalMessage>> e : ex.getPolicyFailures().entrySet()) {
            InlineFlowPanel msg = new InlineFlowPanel();
            List<Widget> deployments = new ArrayList<Widget>();
            for (WApprovalMessage approval : e.getValue()) {
                if (approval.getMessage().equals(USED_IN_DEPLOYMENT)) {
                    List<String> params = approval.getParameters();
                    // For example, parameters ("42", "orders") give a link "orders" with token
                    // "deployment/42".
                    Hyperlink link = new Hyperlink(params.get(1), "deployment/" + params.get(0));
                    link.getElement().setAttribute("style", "padding: 0px;");
                    deployments.add(link);
                }
            }
            // later if/when we add additional messages, we can combine these into one
            // message
            if (deployments.isEmpty()) {
                continue;
            }
            String start = e.getKey().getPath() + " is used in ";
            // Joins link names with commas and a final "and": three deployments A, B, C give
            // "deployments A, B and C"; two give "A and B".
            if (deployments.size() > 1) {

                msg.add(createLabel(start + "deployments "));

                for (int i = 0; i < deployments.size(); i++) {

                    if (i == deployments.size() - 1) {
                        msg.add(createLabel(" and "));
                    } else if (i > 0) {
                        msg.add(createLabel(", "));
                    }

                    msg.add(deployments.get(i));
                }
            } else {
                // Exactly one deployment uses the singular wording.
                msg.add(createLabel(start + "deployment "));
                msg.add(deployments.get(0));
            }

            messages.add(msg);
        }
        // The message panel replaces whatever repositoryMenuPanel was showing.
        if (messages.size() > 0) {

            FlowPanel panel = new FlowPanel();
            panel.add(new Label("The selected item(s) could not be deleted because:"));
            for (Widget message : messages) {
                panel.add(message);
            }
            repositoryMenuPanel.setMessage(panel);
            return true;
        }
        return false;
    }

    /**
     * Utility method to create an inline-styled label.
     * 
     * @param string the string to turn into a label
     * @return the formatted Label
     */
    private Widget createLabel(String string) {
        Label label = new Label(string);
        label.setStyleName("inline-label");
        return label;
    }
}
