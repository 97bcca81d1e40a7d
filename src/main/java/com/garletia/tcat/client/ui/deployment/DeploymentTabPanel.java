/*
 * Shows a single deployment, identified by the first page parameter. showPage loads it through the
 * Tcat service, and renderDeployment builds a details tab holding a DeploymentForm and a version
 * history tab, then picks a tab from the second parameter. The id "new" renders an empty form with
 * history disabled and makes no service call. For an existing deployment a timer polls every five
 * seconds until hidePage cancels it. The fields deploymentId, params, deploymentForm and
 * tabListener are shared by showPage, the render step and the timer.
 */
package com.garletia.tcat.client.ui.deployment;

import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.FlowPanel;
import com.garletia.tcat.client.TcatModule;

import java.util.Arrays;
import java.util.List;

import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.web.client.ui.panel.AbstractErrorShowingComposite;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.ShowableTabListener;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class DeploymentTabPanel extends AbstractErrorShowingComposite {

    private FlowPanel panel;
    private String deploymentId;
    private final ErrorPanel errorPanel;
    private List<String> params;
    private final TcatModule tcatModule;

    private DeploymentForm deploymentForm;
    private boolean isNew;
    private TabPanel tabPanel;
    private List<String> tabNames;
    private ShowableTabListener tabListener;
    /**
     * Each tick fetches the current deploymentId again and updates only the form's last action and
     * status, leaving the rest of the form untouched.
     */
    private Timer deploymentRefreshTimer = new Timer() {

        public void run() {
            tcatModule.getTcatService().getDeployment(deploymentId, false, new AbstractCallback<Deployment>(DeploymentTabPanel.this.errorPanel) {

                @Override
                public void onCallSuccess(Deployment d) {
                    deploymentForm.setDeploymentLastAction(d.getLastAction());
                    deploymentForm.setDeploymentStatus(d.getStatus().toString());
                }
            });

        }
    };

    public DeploymentTabPanel(TcatModule tcatModule, ErrorPanel errorPanel) {
        this.tcatModule = tcatModule;
        this.errorPanel = errorPanel;
        tabNames = Arrays.asList("details", "report");

        panel = new FlowPanel();
        initWidget(panel);
    }

    @Override
    public void hidePage() {
        super.hidePage();
        // Stops polling once the page is left.
        deploymentRefreshTimer.cancel();
    }

    @Override
    public void showPage(List<String> params) {
        this.params = params;
        super.showPage(params);
        isNew = false;
        // Removes the previous render so that repeated showPage calls do not stack panels.
        panel.clear();

        // With no parameters, deploymentId keeps the value from the previous showPage.
        if (params.size() > 0) {
            deploymentId = params.get(0);
        }

        // A new deployment gets an empty form straight away and never starts the refresh timer.
        if (deploymentId.equals("new")) {
            isNew = true;
            renderDeployment(null);
            return;
        }

        tcatModule.getTcatService().getDeployment(deploymentId, false, new AbstractCallback<Deployment>(errorPanel) {

            @Override
            public void onCallSuccess(Deployment d) {
                renderDeployment(d);
            }

        });

        // Repeats every 5000 ms, starting right after the load request is sent rather than after
        // it returns.
        deploymentRefreshTimer.scheduleRepeating(5000);

    }

    /**
     * deployment is null only for the "new" case; the other branch reads its name.
     */
    public void renderDeployment(Deployment deployment) {

        ContentPanel contentPanel = new ContentPanel();
        contentPanel.addStyleName("x-panel-container-full");
        contentPanel.setAutoHeight(true);
        contentPanel.setBodyBorder(false);

        tabPanel = new TabPanel();
        tabPanel.addStyleName("x-tab-panel-header_sub1");
        tabPanel.setAutoHeight(true);

        TabItem summary = new TabItem("Deployment Details");

        if (isNew) {
            deploymentForm = new DeploymentForm(tcatModule, errorPanel, "new");
            contentPanel.setHeading("New Deployment");
            // Only the new form receives the page parameters; an existing form is built from the
            // loaded Deployment.
            deploymentForm.showPage(params);
        } else {
            deploymentForm = new DeploymentForm(tcatModule, errorPanel, deployment);
            contentPanel.setHeading("Deployment: " + deployment.getName());
        }

        summary.add(deploymentForm);
        tabPanel.add(summary);

        TabItem history = new TabItem("Version History");
        // A deployment that does not exist yet has no history, so the tab is shown but disabled.
        history.setEnabled(!isNew);
        history.add(new DeploymentHistoryPanel(tcatModule, errorPanel));
        tabPanel.add(history);

        // The listener gets the base token "deployment/<id>" and the tab names, and is attached to
        // Select events so that tab changes go through it.
        tabListener = new ShowableTabListener(tabPanel, errorPanel, "deployment/" + deploymentId, params, tabNames);
        tabPanel.addListener(Events.Select, tabListener);

        // Runs after tabListener is created; the null guard in selectTab covers calls made before
        // any render.
        selectTab();

        contentPanel.add(tabPanel);
        panel.add(contentPanel);
    }

    private void selectTab() {
        if (tabListener != null) {
            tabListener.setParams(params);
            // Parameters such as [id, tabName] open the named tab; with only the id, the first tab
            // (details) is selected.
            if (params.size() > 1) {
                String tabName = params.get(1);
                tabListener.showTab(tabName);
            } else {
                tabPanel.setSelection(tabPanel.getItem(0));
            }
        }

    }

}
