package com.garletia.console;

import com.extjs.gxt.ui.client.Style.LayoutRegion;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Viewport;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.garletia.console.client.ConsoleService;
import com.garletia.console.client.ConsoleServiceAsync;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.galaxy.ee.common.dto.AbstractServer;
import org.mule.galaxy.ee.web.client.Galaxy;
import org.mule.galaxy.ee.web.rpc.EnterpriseService;
import org.mule.galaxy.ee.web.rpc.EnterpriseServiceAsync;
import org.mule.galaxy.ee.web.rpc.LicenseInfo;
import org.mule.galaxy.web.client.GalaxyModule;
import org.mule.galaxy.web.client.ui.ExternalHyperlink;
import org.mule.galaxy.web.client.ui.PopupHyperlink;
import org.mule.galaxy.web.client.ui.panel.InlineFlowPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;

/**
 * The console shell. initialize loads the licence, the application info and the user's
 * permissions, then lays out the header, the module tabs and the footer and shows the page of the
 * current history token. The setters configure it before initialize; subclasses change the header
 * and footer through createHeader and prependFooterConent.
 */
public class ConsoleGalaxy extends Galaxy
{
    /**
     * start clears this before calling prependFooterConent, so content must be added there or in
     * postProductInfoAdded.
     */
    protected FlowPanel footerPanel = new FlowPanel();

    protected String footerLogoHref;

    protected ExternalHyperlink feedbackLink;

    protected ExternalHyperlink supportLink;

    /** The "About" label of the footer, set by prependFooterConent. */
    protected Label product;

    private final FlowPanel headerPanel = new FlowPanel();

    private FlowPanel rightHeaderPanel;

    private String logoHref;

    private ExternalHyperlink helpLink;

    private PopupHyperlink requestLiveDemo;

    private PopupHyperlink requestTomcatSupport;

    private String licenseFormText;

    private boolean userManagementSupported = true;

    private ApplicationInfo applicationInfo;

    /** Permissions granted for one server group only, by group id. */
    private Map<String, Set<String>> groupPermissions = new HashMap<String, Set<String>>();

    private List<GalaxyModule> modules;

    /** Start-up calls still running; negative once one failed. */
    private int pendingLoads;

    public ConsoleGalaxy() {
    }

    /**
     * Loads what the shell needs from the server, then starts the console with the modules, which
     * are initialized in the given order.
     */
    public void initialize(List<GalaxyModule> modules) {
        this.modules = modules;
        // Must equal the number of Load callbacks below, or start never runs or runs too early.
        pendingLoads = 3;
        EnterpriseServiceAsync enterpriseService = (EnterpriseServiceAsync) GWT.create(EnterpriseService.class);
        ((ServiceDefTarget) enterpriseService).setServiceEntryPoint(GWT.getModuleBaseURL()
                                                                     + "../handler/enterprise.rpc");
        ConsoleServiceAsync consoleService = (ConsoleServiceAsync) GWT.create(ConsoleService.class);
        ((ServiceDefTarget) consoleService).setServiceEntryPoint(GWT.getModuleBaseURL() + "../handler/console.rpc");

        // The three calls run at once and may answer in any order; start runs after whichever
        // succeeds last.
        enterpriseService.getLicenseInfo(new Load<LicenseInfo>()
        {
            protected void loaded(LicenseInfo result) {
                licenseInfo = result;
            }
        });
        consoleService.getApplicationInfo(new Load<ApplicationInfo>()
        {
            protected void loaded(ApplicationInfo result) {
                applicationInfo = result;
            }
        });
        consoleService.getPermissions(new Load<Map<String, Set<String>>>()
        {
            protected void loaded(Map<String, Set<String>> result) {
                // Removing GLOBAL leaves only server group ids as keys. Without a GLOBAL entry,
                // permissions keeps its previous value.
                Set<String> global = result.remove(ConsoleService.GLOBAL);
                if (global != null) {
                    permissions = global;
                }
                groupPermissions = result;
            }
        });
    }

    private void start() {
        // Header and footer come first, so modules can add to them; getRightHeaderPanel is null
        // until createHeader runs.
        createHeader();
        footerPanel.clear();
        footerPanel.setStyleName("footer");
        prependFooterConent();

        for (GalaxyModule module : modules) {
            module.initialize(this);
        }
        // The administration tab is created after every module has added its menu items.
        getAdministrationPanel().createTab(getPageManager());

        Viewport viewport = new Viewport();
        viewport.setLayout(new BorderLayout());
        // The header gets 60 pixels, the footer 30, and the tabs fill the rest.
        viewport.add(headerPanel, new BorderLayoutData(LayoutRegion.NORTH, 60));
        viewport.add(getPageManager().getTabPanel(), new BorderLayoutData(LayoutRegion.CENTER));
        viewport.add(footerPanel, new BorderLayoutData(LayoutRegion.SOUTH, 30));
        RootPanel.get().add(viewport);
        // Started last, once the tab panel is in the viewport, so the page of the current history
        // token has somewhere to show.
        getPageManager().start();
    }

    /**
     * Builds the header: the logo and, on the right, the help link.
     */
    protected void createHeader() {
        // Clearing makes a second call rebuild the header instead of adding to it.
        headerPanel.clear();
        headerPanel.setStyleName("header");
        if (logoHref != null) {
            Image logo = new Image(logoHref);
            logo.setStyleName("header-logo");
            logo.getElement().setId("HEADER_LOGO_ID");
            headerPanel.add(logo);
        }
        rightHeaderPanel = new FlowPanel();
        rightHeaderPanel.setStyleName("header-right");
        InlineFlowPanel options = new InlineFlowPanel();
        options.setStyleName("header-right-options");
        if (helpLink != null) {
            options.add(helpLink);
        }
        rightHeaderPanel.add(options);
        headerPanel.add(rightHeaderPanel);
    }

    /**
     * Fills the footer: the feedback and support links, "About" and the copyright.
     */
    protected void prependFooterConent() {
        if (feedbackLink != null) {
            footerPanel.add(feedbackLink);
            footerPanel.add(WidgetHelper.newSpacerPipe());
        }
        if (supportLink != null) {
            footerPanel.add(supportLink);
            footerPanel.add(WidgetHelper.newSpacerPipe());
        }
        // The label only exists after start, so applicationInfo is already loaded whenever it can
        // be clicked.
        product = new Label("About " + getProductName());
        product.setStyleName("footer-link footer-text");
        product.addClickHandler(new ClickHandler()
        {
            public void onClick(ClickEvent event) {
                getAboutPanel();
            }
        });
        footerPanel.add(product);
        postProductInfoAdded();
        footerPanel.add(WidgetHelper.newSpacerPipe());
        footerPanel.add(new HTML(getFooterText()));
    }

    /**
     * Hook called right after the footer's About label is added.
     */
    protected void postProductInfoAdded() {
    }

    /**
     * Shows the product name, version and licence in a message box.
     * 
     * @return the box's dialog.
     */
    protected Widget getAboutPanel() {
        // applicationInfo must be set here; start runs only after it has loaded.
        String text = getProductName() + "<br/>Version " + applicationInfo.getVersion();
        if (licenseInfo != null) {
            // For example "Trial license, 12 days left".
            text += "<br/>" + (licenseInfo.isTrial() ? "Trial license, " + licenseInfo.getDaysLeft() + " days left"
                                                     : "Licensed");
        }
        if (licenseFormText != null) {
            text += "<br/>" + licenseFormText;
        }
        Dialog dialog = MessageBox.info("About " + getProductName(), text, null).getDialog();
        dialog.setId("ABOUT_DIALOG_ID");
        return dialog;
    }

    protected String getProductName() {
        return applicationInfo == null ? "" : applicationInfo.getProductName();
    }

    protected String getFooterText() {
        return "Copyright &copy; Garletia. All rights reserved.";
    }

    protected FlowPanel getRightHeaderPanel() {
        return rightHeaderPanel;
    }

    protected PopupHyperlink getRequestLiveDemo() {
        return requestLiveDemo;
    }

    protected PopupHyperlink getRequestTomcatSupport() {
        return requestTomcatSupport;
    }

    /**
     * @return the application info, or null before the server has answered.
     */
    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    /**
     * @return whether permission is granted globally or for any server group.
     */
    public boolean hasPermissionForAnyGroup(String permission) {
        if (hasPermission(permission)) {
            return true;
        }
        for (Set<String> granted : groupPermissions.values()) {
            if (granted.contains(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether permission is granted globally or for the group (null: globally only).
     */
    public boolean hasPermissionForServerGroup(String groupId, String permission) {
        if (hasPermission(permission)) {
            return true;
        }
        // A null group id matches no group, so only global permission counts.
        Set<String> granted = groupId == null ? null : groupPermissions.get(groupId);
        return granted != null && granted.contains(permission);
    }

    /**
     * @return whether permission is granted globally or for any group of the server, read from its
     *         "groups" bean property.
     */
    public boolean hasPermissionForServer(AbstractServer server, String permission) {
        if (hasPermission(permission)) {
            return true;
        }
        // Without a bean model factory for the server's class, only global permission counts. Each
        // group's "id" must be a String.
        BeanModelFactory factory = BeanModelLookup.get().getFactory(server.getClass());
        List<ModelData> groups = factory == null ? null : factory.createModel(server).<List<ModelData>>get("groups");
        if (groups != null) {
            for (ModelData group : groups) {
                if (hasPermissionForServerGroup((String) group.get("id"), permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Records whether the console manages its own users; this shell offers no user screens.
     */
    public void setUserManagementSupported(boolean userManagementSupported) {
        this.userManagementSupported = userManagementSupported;
    }

    public void setLogoHref(String logoHref) {
        this.logoHref = logoHref;
    }

    public void setFooterLogoHref(String footerLogoHref) {
        this.footerLogoHref = footerLogoHref;
    }

    /**
     * Sets the licence note shown in About.
     */
    public void setLicenseFormText(String licenseFormText) {
        this.licenseFormText = licenseFormText;
    }

    public void setHelpLink(ExternalHyperlink helpLink) {
        this.helpLink = helpLink;
    }

    public void setFeedbackLink(ExternalHyperlink feedbackLink) {
        this.feedbackLink = feedbackLink;
    }

    public void setSupportLink(ExternalHyperlink supportLink) {
        this.supportLink = supportLink;
    }

    public void setRequestLiveDemo(PopupHyperlink requestLiveDemo) {
        this.requestLiveDemo = requestLiveDemo;
    }

    public void setRequestTomcatSupport(PopupHyperlink requestTomcatSupport) {
        this.requestTomcatSupport = requestTomcatSupport;
    }

    /**
     * Callback of a start-up call: the console starts when the last one succeeds; the first failure
     * is shown instead of the console.
     */
    private abstract class Load<T> implements AsyncCallback<T>
    {
        protected abstract void loaded(T result);

        public void onSuccess(T result) {
            loaded(result);
            // The decrement comes after loaded, so start sees the result stored.
            pendingLoads--;
            // After a failure the count is -1 and later successes only lower it, so start never
            // runs.
            if (pendingLoads == 0) {
                start();
            }
        }

        public void onFailure(Throwable caught) {
            // Only the first failure is shown. A failure after start, when the count is 0, shows
            // nothing.
            if (pendingLoads > 0) {
                pendingLoads = -1;
                Label error = new Label("The console could not start: " + caught.getMessage());
                error.setStyleName("error-message");
                error.getElement().setId("CONSOLE_START_ERROR_ID");
                RootPanel.get().add(error);
            }
        }
    }
}
