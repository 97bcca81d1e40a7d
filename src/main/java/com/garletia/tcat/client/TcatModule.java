package com.garletia.tcat.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.garletia.console.ConsoleGalaxy;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.alert.AlertModule;
import com.garletia.console.client.dashboard.AbstractDashboardMenuPanel;
import com.garletia.console.client.dashboard.AbstractQuickStartPanel;
import com.garletia.console.client.dashboard.DashboardPanel;
import com.garletia.console.client.security.GroupListPanel;
import com.garletia.console.client.security.ManageGroupsForm;
import com.garletia.tcat.client.ui.AdministrationConstants;
import com.garletia.tcat.client.ui.DeploymentConstants;
import com.garletia.tcat.client.ui.ServerConstants;
import com.garletia.tcat.client.ui.ServerMessages;
import com.garletia.tcat.client.ui.admin.ServerProfileForm;
import com.garletia.tcat.client.ui.admin.ServerProfileListPanel;
import com.garletia.tcat.client.ui.dashboard.QuickStartPanel;
import com.garletia.tcat.client.ui.deployment.DeploymentMenuPanel;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;

import org.mule.galaxy.ee.common.rpc.ServerServiceAsync;
import org.mule.galaxy.ee.web.rpc.LicenseInfo;
import org.mule.galaxy.repository.client.RepositoryModule;
import org.mule.galaxy.repository.rpc.RegistryServiceAsync;
import org.mule.galaxy.web.client.Galaxy;
import org.mule.galaxy.web.client.PageManager;
import org.mule.galaxy.web.client.admin.AdministrationPanel;
import org.mule.galaxy.web.client.ui.NavMenuItem;

/**
 * This module is for Tcat ("Downstream") module interaction with the Presentation Layer globals, general GWT handling,
 * and main application manipulation. It defines the main global constants and services and does much of the front-end
 * initialization specifically to define the pages and their top-level manipulation in the first pane.
 */
public class TcatModule extends AbstractConsoleModule
{

    /**
     * Interface to the server for basic data manipulation (e.g. Groups, Users)
     */
    private TcatServiceAsync            tcatService;

    /** Deployments tab index. */
    private int                deploymentsTabIndex;

    /** Servers tab index. */
    private int                serversTabIndex;

    /** Dashboard tab index, set when UI loads. */
    private int                dashboardTabIndex;

    /** Alerts tab index. */
    private int                alertsTabIndex;

    /** Handler for repository data and known server approvals */
    private RepositoryModule   repositoryModule;
    
    /** Production license information. */
    private final LicenseInfo  licenseInfo;                             

    /** Tells GWT to handle deployment constants. */
    public static final DeploymentConstants      deploymentConstants      = (DeploymentConstants) GWT.create(DeploymentConstants.class);

    /** Tells GWT to handle server constants. */
    public static final ServerConstants          serverConstants          = (ServerConstants) GWT.create(ServerConstants.class);

    /** Tells GWT to handle server messages. */
    public static final ServerMessages           serverMessages           = (ServerMessages) GWT.create(ServerMessages.class);

    /** Tells GWT to handle administration constants. */
    public static final AdministrationConstants  administrationConstants  = (AdministrationConstants) GWT.create(AdministrationConstants.class);
    
    /**
     * The same address is also written as a literal in TcatApplication for the support popup. The
     * two values are independent.
     */
    public static final String                   CONTACT_URL = "http://www.vendor.example/misc/forms/contact/tcat-contact.php";
    
    public static final String                   REQUEST_DEMO_URL = "http://www.vendor.example/misc/forms/contact/tcat-demo.php";
    

    /**
     * initialize reads the alert module back through getAlertModule() to set its tab index, so it
     * must be passed here.
     */
    public TcatModule(final RepositoryModule repositoryModule, final AlertModule alertModule, final LicenseInfo licenseInfo) {
        super(alertModule);
        this.licenseInfo = licenseInfo;
        this.repositoryModule = repositoryModule;
    }

    /**
     * Tab indexes must follow the order tabs are created: dashboard 0 always, then servers,
     * deployments, alerts, repository. For example, with only SERVER_VIEW and VIEW_ALERTS, alerts
     * get 2 and the repository 3. The indexes are set before super.initialize.
     */
    @Override
    /**
     * Initializes individual Modules within the overall TcatModule.
     * Sets the tab index numbers.
     */
    public void initialize(Galaxy galaxy) {
        // have to manually alter tab indices because they are
        // conditionally displayed
        int tabCount = 1;
        // Requires a ConsoleGalaxy; any other Galaxy fails with ClassCastException.
        if (((ConsoleGalaxy) galaxy).hasPermissionForAnyGroup("SERVER_VIEW")) {
            tabCount++;
        }
        if (galaxy.hasPermission("DEPLOYMENT_READ")) {
            tabCount++;
        }
        if (galaxy.hasPermission("VIEW_ALERTS")) {
            getAlertModule().setTabIndex(tabCount);
            tabCount++;
        }
        // Without READ_ITEM the repository module keeps the index it already had.
        if (galaxy.hasPermission("READ_ITEM")) {
            repositoryModule.setRepositoryTab(tabCount);
        }
        super.initialize(galaxy);
    }

    /**
     * Adds the tabs and their contents specific to Tcat.
     */
    protected void createPages() {
        PageManager pageManager = getGalaxy().getPageManager();
        // createTab returns the index that is kept for later navigation. The dashboard is always
        // created first.
        dashboardTabIndex = pageManager.createTab("Dashboard", "dashboard", serverConstants.dashboard_TabTip(),
                                                  "TAB_HEADER_DASHBOARD_ID");
        // Instantiate and initialize the dashboard menu panel with the dashboard
        // tab index
        AbstractDashboardMenuPanel dashpanel = new AbstractDashboardMenuPanel(getGalaxy(), dashboardTabIndex) {
            protected DashboardPanel getDashboardPanel() {
                return new DashboardPanel(this, TcatModule.this.getDashboardService(), TcatModule.this.getDashboardPortletFactory(), TcatModule.this.getDashboardPortletFactory().getDashboardMenuTypes()); 

            }

            protected AbstractQuickStartPanel getQuickstartPanel() {
                return new QuickStartPanel(this, TcatModule.this.getTcatService());
            }
        };
        dashpanel.init();

        // Uses the same SERVER_VIEW check as initialize, so the computed indexes line up with the
        // created tabs.
        if (showServersTab()) {
            serversTabIndex = pageManager.createTab("Servers", "servers/all", serverConstants.servers_TabTip(),
                                                    "TAB_HEADER_SERVERS_ID");
            ServerMenuPanel panel = new ServerMenuPanel(this);
            panel.init();
        }

        // showDeploymentsTab always returns true, so DEPLOYMENT_READ alone decides, matching
        // initialize.
        if (showDeploymentsTab() && getGalaxy().hasPermission("DEPLOYMENT_READ")) {
            deploymentsTabIndex = pageManager.createTab("Deployments", "deployments", deploymentConstants.deploy_TabTip(),
                                                        "TAB_HEADER_DEPLOYMENTS_ID");

            DeploymentMenuPanel dmp = new DeploymentMenuPanel(this);
            dmp.init();
        }
    }

    protected void createAdministrationMenuItems() {
        AdministrationPanel adminPanel = getGalaxy().getAdministrationPanel();
        if (getGalaxy().hasPermission("MANAGE_GROUPS")) {
            adminPanel.addManageMenuItem(new NavMenuItem("User Groups", "groups",
                                                         new GroupListPanel(adminPanel),
                                                         new ManageGroupsForm(adminPanel, getTcatService())), 1);
        }

        if (getGalaxy().hasPermission("MANAGE_SERVER_PROFILES")) {
            adminPanel.addManageMenuItem(new NavMenuItem("Server Profiles", "server-profiles", new ServerProfileListPanel(
                                                                                                                          adminPanel, this),
                                             new ServerProfileForm(adminPanel, this)));
        }
    }

    private boolean showServersTab() {
        // if we have view rights in any group, show server tab
        return getGalaxy().hasPermissionForAnyGroup("SERVER_VIEW");
    }

    private boolean showDeploymentsTab() {
        return true;
    }

    public DeploymentConstants getDeploymentConstants() {
        return deploymentConstants;
    }

    public ServerConstants getServerConstants() {
        return serverConstants;
    }

    public ServerMessages getServerMessages() {
        return serverMessages;
    }

    /**
     * @return Service for core Tcat interaction which is the RPC wrapper.
     */
    public TcatServiceAsync getTcatService() {
        // Created lazily once; every caller shares this proxy. The path is relative to the module
        // base URL: a base of ".../console/tcat/" resolves to ".../console/handler/tcat.rpc".
        if (tcatService == null) {
            tcatService = (TcatServiceAsync) GWT.create(TcatService.class);

            ServiceDefTarget tcatServiceTarget = (ServiceDefTarget) tcatService;
            tcatServiceTarget.setServiceEntryPoint(GWT.getModuleBaseURL() + "../handler/tcat.rpc");
        }
        return tcatService;
    }

    /**
     * Returns the same proxy as getTcatService, typed as the generic server service.
     */
    public ServerServiceAsync<?> getServerService() {
        return getTcatService();
    }

    public RepositoryModule getRepositoryModule() {
        return repositoryModule;
    }

    /**
     * @return Service for interaction with the Galaxy Registry.
     */
    public RegistryServiceAsync getRegistryService() {
        // get the service from the repository module
        return repositoryModule.getRegistryService();
    }

    /**
     * initialize sets the alert module's own tab index, not this field. This field only changes
     * through setAlertsTabIndex.
     */
    public int getAlertsTabIndex() {
        return alertsTabIndex;
    }

    public void setAlertsTabIndex(int alertsTabIndex) {
        this.alertsTabIndex = alertsTabIndex;
    }

    public int getDeploymentsTabIndex() {
        return deploymentsTabIndex;
    }

    public int getServersTabIndex() {
        return serversTabIndex;
    }

    public AdministrationConstants getAdministrationConstants() {
        return administrationConstants;
    }

    public int getDashboardTabIndex() {
        return dashboardTabIndex;
    }

    public void setDashboardTabIndex(int dashboardTabIndex) {
        // createPages overwrites this with the index returned by createTab.
        this.dashboardTabIndex = dashboardTabIndex;
    }
}
