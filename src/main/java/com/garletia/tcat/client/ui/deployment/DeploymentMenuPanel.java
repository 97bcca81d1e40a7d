/*
 * Builds the deployments section: init registers page tokens with the Galaxy page manager so that
 * each one resolves to this same menu panel, with a list or tab panel swapped in as its main
 * content. On first show it also builds an accordion of status filter panels. Expanding a filter
 * panel is cancelled; the click instead bolds that heading and pushes a "deployments/<query>"
 * history token, so filtering goes through the normal page navigation. The filter panels are kept
 * in cpanelList so a later click can unbold all of them.
 */
package com.garletia.tcat.client.ui.deployment;

import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.tcat.client.TcatModule;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.web.client.Galaxy;
import org.mule.galaxy.web.client.PageInfo;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;

public class DeploymentMenuPanel extends MenuPanel {
    private final Galaxy galaxy;
    private DeploymentListPanel deploymentListPanel;
    private List<ContentPanel> cpanelList;
    private final TcatModule tcatModule;

    public DeploymentMenuPanel(TcatModule module) {
        this.tcatModule = module;
        this.galaxy = module.getGalaxy();
    }

    public void init() {
        deploymentListPanel = new DeploymentListPanel(tcatModule, this);
        // Both the bare token and any "deployments/..." token map to the same list panel instance,
        // so a filtered view reuses it.
        createPageInfo("deployments", deploymentListPanel);
        createPageInfo("deployments/*", deploymentListPanel);
        createPageInfo("deployment/*", new DeploymentTabPanel(tcatModule, this));
        setId("deploymentsTabBody");
    }

    @Override
    protected void onFirstShow() {
        super.onFirstShow();

        final ContentPanel apanel = WidgetHelper.createAccodionWrapperPanel(true);
        for (ContentPanel c : createContentPanelList()) {
            apanel.add(c);
        }

        addMenuItem(apanel);
    }

    private List<ContentPanel> createContentPanelList() {
        // The list is rebuilt on every call, and unselectAllPanels walks whatever list is current.
        cpanelList = new ArrayList<ContentPanel>();
        cpanelList.add(createContentPanel("All", ""));
        cpanelList.add(createContentPanel("Deployed", "status:deployed"));
        cpanelList.add(createContentPanel("Undeployed", "status:undeployed"));
        cpanelList.add(createContentPanel("In Progress", "status:inprocess"));
        cpanelList.add(createContentPanel("Failed", "status:failed"));
        return cpanelList;
    }

    private ContentPanel createContentPanel(String label, final String query) {
        final ContentPanel cp = new ContentPanel();
        cp.setStyleAttribute("paddingBottom", "4px");
        cp.setHeading(label);
        cp.setTitle(label);
        cp.addListener(Events.BeforeExpand, new Listener<ComponentEvent>() {
            @Override
            public void handleEvent(ComponentEvent be) {
                unselectAllPanels();
                // Cancelling the expand keeps every filter panel collapsed, so they act as
                // clickable headings and bold text marks the selection. Clicking "Failed" unbolds
                // all, bolds "Failed" and pushes "deployments/status:failed"; "All" pushes
                // "deployments/".
                be.setCancelled(true);
                selectPanel(cp);
                History.newItem("deployments/" + query);

            }
        });
        // "All" starts bold as the default selection.
        if (label.equals("All"))
            cp.setHeading(WidgetHelper.stringIsBold(label, true));

        cp.collapse();
        return cp;
    }

    private void selectPanel(final ContentPanel cp) {
        // The title holds the plain label, while the heading may already carry bold markup, so the
        // bold heading is rebuilt from the title.
        cp.setHeading(WidgetHelper.stringIsBold(cp.getTitle(), true));
    }

    private void unselectAllPanels() {
        for (ContentPanel c : cpanelList) {
            c.setHeading(WidgetHelper.stringIsBold(c.getTitle(), false));
        }
    }
    public void createPageInfo(final String token, final WidgetHelper composite) {
        // The page does not build its own widget: getInstance swaps the given composite into this
        // panel's main area and returns this panel, so every token shares one menu on the
        // deployments tab.
        PageInfo page = new PageInfo(token, tcatModule.getDeploymentsTabIndex()) {
            public Widget createInstance() {
                return null;
            }
            public Widget getInstance() {
                DeploymentMenuPanel.this.setMain(composite);
                return DeploymentMenuPanel.this;
            }
        };
        getGalaxy().getPageManager().addPage(page);
    }

    public DeploymentListPanel getDeploymentListPanel() {
        return deploymentListPanel;
    }

    public Galaxy getGalaxy() {
        return galaxy;
    }


}
