/*
 * Fills the dashboard quick-start panel with entries chosen by license type and user permissions.
 * initializeItems points an enterprise RPC proxy at its endpoint and requests the license info.
 * Only the success callback stores that info and runs doInitialize, which adds its own entries and
 * then hands off to the superclass initializeItems. The licenseInfo field it sets is also read by
 * the opt-out hook and the extend-license text, so those need the request to have succeeded. The
 * protected text hooks give the base class its title, guide text and server message.
 */
package com.garletia.tcat.client.ui.dashboard;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.garletia.console.client.dashboard.AbstractDashboardMenuPanel;
import com.garletia.console.client.dashboard.AbstractQuickStartPanel;
import com.garletia.tcat.client.ui.DashboardMessages;

import org.mule.galaxy.ee.common.rpc.ServerServiceAsync;
import org.mule.galaxy.ee.common.ui.ClickableContainer;
import org.mule.galaxy.ee.web.rpc.EnterpriseService;
import org.mule.galaxy.ee.web.rpc.EnterpriseServiceAsync;
import org.mule.galaxy.ee.web.rpc.LicenseInfo;
import org.mule.galaxy.web.client.ui.ClickableImage;

public class QuickStartPanel extends AbstractQuickStartPanel {

    /**
     * Created once through deferred binding and passed to the superclass constructor, so this
     * class and the base panel use the same message set.
     */
    public static final DashboardMessages dashboardMessages = GWT.create(DashboardMessages.class);

    private LicenseInfo licenseInfo;
    private EnterpriseServiceAsync enterpriseService;

    public QuickStartPanel(AbstractDashboardMenuPanel dashboardMenuPanel, ServerServiceAsync serverService) {
        super(dashboardMenuPanel, serverService, dashboardMessages);
    }

    @Override
    public void initializeItems() {
        // The proxy is cast to ServiceDefTarget so its endpoint can be set; the URL is one
        // directory above the module base URL.
        enterpriseService = (EnterpriseServiceAsync)GWT.create(EnterpriseService.class);
        ServiceDefTarget target = (ServiceDefTarget)enterpriseService;
        target.setServiceEntryPoint(GWT.getModuleBaseURL() + "../handler/enterprise.rpc");

        enterpriseService.getLicenseInfo(new AsyncCallback<LicenseInfo>() {

            // On failure doInitialize never runs, so none of the entries below are added from this
            // path.
            public void onFailure(Throwable caught) {
            }

            public void onSuccess(LicenseInfo licenseInfo) {
                // Stored before doInitialize because the trial check, the extend-license text and
                // the opt-out hook all read this field.
                QuickStartPanel.this.licenseInfo = licenseInfo;
                doInitialize();
            }
        });
    }

    private void doInitialize() {
        // Trial licenses get three entries: support and demo each open an embedded page in a
        // content panel, and extend-license is given the URL itself.
        if (licenseInfo.isTrial()) {
            Html tomcatSupportStringValue = tomcatSupportStringValue();
            String url = "http://www.vendor.example/misc/forms/contact/tcat-contact.php";
            ContentPanel iframeContentPanel = createIframeContentPanel(url);
            addElement(new ClickableImage("galaxy-plugins/images/dashboard/support-icon.png", iframeContentPanel),
                       new ClickableContainer(tomcatSupportStringValue, iframeContentPanel));

            Html demoStringValue = demoStringValue();
            url = "http://www.vendor.example/misc/forms/contact/tcat-demo.php";
            ContentPanel iframeContentPanelDemo = createIframeContentPanel(url);
            addElement(new ClickableImage("galaxy-plugins/images/dashboard/demo-icon.png", iframeContentPanelDemo),
                       new ClickableContainer(demoStringValue, iframeContentPanelDemo));

            Html extendLicenseStringValue = extendLicenseStringValue();
            url = "http://www.vendor.example/tcat-license";
            addElement(new ClickableImage("galaxy-plugins/images/dashboard/licence-icon.png", url, true),
                       new ClickableContainer(extendLicenseStringValue, url, true));
        }

        // The permission check controls the register-servers entry; serverStringValue is an
        // inherited field set here before getDiscoveredCount is called.
        if (dashboardMenuPanel.getGalaxy().hasPermission("SERVER_REGISTER")) {
            serverStringValue = serverStringValue();
            String url = "discovery";
            addElement(new ClickableImage("galaxy-plugins/images/dashboard/server-icon.png", url),
                       new ClickableContainer(serverStringValue, url));

            getDiscoveredCount();
        }

        // Users with DEPLOYMENT_MODIFY get a link to the history token "deployment/new".
        if (dashboardMenuPanel.getGalaxy().hasPermission("DEPLOYMENT_MODIFY")) {
            String url = "deployment/new";
            addElement(new ClickableImage("galaxy-plugins/images/dashboard/deployment-icon.png", url),
                       new ClickableContainer(new Html("<b>Create Deployments</b> -- "
                                                       + dashboardMessages.quickstart_Deployments()),
                                              url));
        }
        // The superclass setup runs only after the license- and permission-dependent entries have
        // been added.
        super.initializeItems();
    }

    /**
     * Hides the header and borders so the panel shows only the page loaded from the URL.
     */
    private ContentPanel createIframeContentPanel(String url) {
        ContentPanel panel = new ContentPanel();
        panel.setUrl(url);
        panel.setHeaderVisible(false);
        panel.setBorders(false);
        panel.setBodyBorder(false);
        return panel;
    }

    /**
     * HTML returned to the base class for its learn-more entry.
     */
    protected String genericUserGuidText() {
        return "<b>Learn More -- </b>Tcat Server from MuleSoft provides a powerful enterprise solution for developing, deploying, managing, integrating, and troubleshooting your web applications in Apache Tomcat. Explore the <span class='a-link'><a href='http://docs.vendor.example/documentation/display/TCAT/Home' target='_new'>Tcat User's Guide</a></span> for more information.";
    }

    protected String getQuickStartTitle() {
        return "Tcat Server - Quick Start";
    }

    /**
     * The count arrives as a string and is inserted into the localized server tip after a bold
     * heading.
     */
    protected String getServerMessage(String num) {
        return "<b>Register Servers</b> -- " + dashboardMessages.quickstart_ServerTip(num);
    }

    /**
     * The opt-out checkbox is offered only for non-trial licenses, which needs licenseInfo to be
     * set.
     */
    protected boolean isAddOptOutCheckbox() {
        return !licenseInfo.isTrial();
    }

    private Html tomcatSupportStringValue() {
        return new Html(tomcatSupportText());
    }

    protected Html demoStringValue() {
        return new Html(demoText());
    }

    protected Html extendLicenseStringValue() {
        return new Html(extendLicenseText());
    }

    private String tomcatSupportText() {
        return "<b>Request Tomcat support</b> -- " + dashboardMessages.quickstart_TomcatSupportTip();
    }

    private String demoText() {
        return "<b>Request Demo</b> -- " + dashboardMessages.quickstart_DemoTip();
    }

    private String extendLicenseText() {
        // The remaining license days from licenseInfo are inserted into the localized
        // extend-license tip.
        return "<b>Extend License</b> -- "
               + dashboardMessages.quickstart_ExtendLicenseTip(licenseInfo.getDaysLeft());
    }
}
