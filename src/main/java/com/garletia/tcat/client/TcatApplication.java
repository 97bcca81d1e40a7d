/*
 * Boots the GWT console. onModuleLoad builds a ConsoleGalaxy subclass that adds trial-license
 * links to the header and footer, sets its links and logos, and wires the repository, alert and
 * TcatModule objects together before galaxy.initialize runs. It then polls every 500 ms for the
 * application info. Once that info arrives, it starts an idle-logout timer. A native preview
 * handler restarts that timer on every browser event, and the timer, its set flag and the handler
 * registration are shared between the two callbacks.
 */
package com.garletia.tcat.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.garletia.console.ConsoleGalaxy;
import com.garletia.console.client.alert.AlertModule;
import com.garletia.console.client.dashboard.portlet.PortletDefinitionTypes;
import com.garletia.tcat.Server;
import com.garletia.tcat.client.alert.TcatAlertTypeRendererFactory;
import com.garletia.tcat.client.charts.TCatChartDefinitionTypes;
import com.garletia.tcat.client.charts.TcatChartFactory;
import com.garletia.tcat.client.portlet.TcatDashboardPortletFactory;
import com.garletia.tcat.client.portlet.TcatPortletDefinitionTypes;

import java.util.Arrays;

import org.mule.galaxy.ee.common.charts.ChartDefinitionTypes;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.repository.client.RepositoryModule;
import org.mule.galaxy.web.client.GalaxyModule;
import org.mule.galaxy.web.client.ui.ExternalHyperlink;
import org.mule.galaxy.web.client.ui.PopupHyperlink;
import org.mule.galaxy.web.client.ui.panel.InlineFlowPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;

/**
 * The entry point hook to the GWT app. It initializes modules and begins the app.
 */
public class TcatApplication implements EntryPoint
{
    /**
     * Idle timer.
     */
    private Timer inactivityTimer          = null;

    /**
     * Flag for setting whether timer has been set.
     */
    private boolean    inactivityTimerSet  = false;

    /**
     * Handler registration (allows user activity detection).
     */
    private HandlerRegistration handlerRegistration;


    /**
     * This is the entry point method.
     */
    public void onModuleLoad() {
        ConsoleGalaxy galaxy = new ConsoleGalaxy()
        {
            protected String getLicenseLabel() {
                return "";
            }

            protected String getLicenseLink() {
                return "http://www.vendor.example/buy-tcat-server-form";
            }

            // The trial extras are added after the standard header is built, so they are appended
            // to the right header panel after whatever the superclass put there. The order is the
            // live-demo link, a pipe, then the support link.
            @Override
            protected void createHeader() {
                super.createHeader();
                if (licenseInfo.isTrial()) {
                    PopupHyperlink requestLiveDemo = getRequestLiveDemo();

                    FlowPanel fp = new FlowPanel();
                    InlineFlowPanel requestFlowPanel  = new InlineFlowPanel();
                    requestFlowPanel.setStyleName("header-right-options");
                    requestFlowPanel.add(requestLiveDemo);
                    requestFlowPanel.add(WidgetHelper.newSpacerPipe());
                    PopupHyperlink requestTomcatSupport = getRequestTomcatSupport();
                    requestFlowPanel.add(requestTomcatSupport);

                    fp.add(requestFlowPanel);
                    getRightHeaderPanel().add(fp);
                }
            }

            protected void prependFooterConent(){
                
                // The expiry notice appears only when licensing is enabled and the license is a
                // trial. For example, 12 days left gives "Your trial license will expire in 12
                // days." followed by a pipe, the extension link and another pipe.
                if (isLicenseEnabled() && licenseInfo.isTrial()) {
                    ExternalHyperlink link = new ExternalHyperlink("Your trial license will expire in " + licenseInfo.getDaysLeft() + " days.", getLicenseLink(), "_blank");
                    link.setId("WEB_LINK_LICENCE_INFO");
                    link.setStyleName("footer-license-link");
                    if (getLicenseLabel() != null) {
                        Label licenseLabel = new Label(getLicenseLabel());
                        licenseLabel.setStyleName("footer-text");
                        footerPanel.add(licenseLabel);
                    }
                    ExternalHyperlink extendedLink = new ExternalHyperlink("Click here to extend your trial license", "http://www.vendor.example/tcat-license", "_blank");
                    link.setId("WEB_LINK_LICENCE_INFO");
                    extendedLink.setStyleName("footer-license-link");
                    footerPanel.add(link);
                    footerPanel.add(WidgetHelper.newSpacerPipe());
                    footerPanel.add(extendedLink);
                    footerPanel.add(WidgetHelper.newSpacerPipe());
                    
                }
                // The logo is added only when a footer logo href exists. onModuleLoad sets one
                // before initialize.
                if (footerLogoHref != null) {
                    Image tcat = new Image(footerLogoHref);
                    tcat.setStyleName("footer-logo");
                    footerPanel.add(tcat);
                }
                footerPanel.add(feedbackLink);
                footerPanel.add(WidgetHelper.newSpacerPipe());
                footerPanel.add(supportLink);
                footerPanel.add(WidgetHelper.newSpacerPipe());
                
                product = new Label("About " + getProductName());
                product.setStyleName("footer-link footer-text");
                product.addClickHandler(new ClickHandler()
                {
                    // A click only calls getAboutPanel, and its return value is ignored here.
                    public void onClick(ClickEvent event) {
                        getAboutPanel();
                    }
                });
                footerPanel.add(product);
                postProductInfoAdded();
                footerPanel.add(WidgetHelper.newSpacerPipe());

                HTML copyright = new HTML(getFooterText());
                footerPanel.add(copyright);
            }
            
        };
        // All of this configuration happens before galaxy.initialize is called further down, which
        // is where the header and footer overrides get their values.
        galaxy.setUserManagementSupported(false);
        galaxy.setFirstPage("dashboard");
        galaxy.setLogoHref("images/logo_main.gif");
        galaxy.setFooterLogoHref("images/tcat_powered.gif");
        // administrationConstants is a static GWT.create field, so it can be read before any
        // TcatModule instance exists.
        galaxy.setLicenseFormText(TcatModule.administrationConstants.admin_License_Tip());
        ExternalHyperlink helpLink = new ExternalHyperlink("Help", "http://community.vendor.example/display/TCAT","_new");
        helpLink.setId("MAIN_PAGE_HELP_LINK_ID");
        helpLink.setToolTip("Display related help topic on community.vendor.example");
        galaxy.setHelpLink(helpLink);

        ExternalHyperlink feedbackLink = new ExternalHyperlink("Contact Tcat Server Team", "http://www.vendor.example/tcat-feedback","_new");
        feedbackLink.setId("MAIN_PAGE_FEEDBACK_LINK_ID");
        feedbackLink.setStyleName("footer-link");
        galaxy.setFeedbackLink(feedbackLink);

        ExternalHyperlink supportLink = new ExternalHyperlink("Support", "http://www.vendor.example/tcat-server-subscriptions","_new");
        supportLink.setId("MAIN_PAGE_SUPPORT_LINK_ID");
        supportLink.setStyleName("footer-link");
        galaxy.setSupportLink(supportLink);
        
        
        // These popup links are registered so that getRequestLiveDemo and getRequestTomcatSupport
        // in createHeader return them when the license is a trial.
        PopupHyperlink requestLiveDemo = new PopupHyperlink("Request live demo","http://www.vendor.example/misc/forms/contact/tcat-demo.php");
        requestLiveDemo.setId("MAIN_PAGE_REQUEST_DEMO_LINK_ID");
        galaxy.setRequestLiveDemo(requestLiveDemo);
        
        PopupHyperlink requestTomcatSupport = new PopupHyperlink("Request tomcat support", "http://www.vendor.example/misc/forms/contact/tcat-contact.php");
        requestTomcatSupport.setId("MAIN_PAGE_REQUEST_SUPPORT_LINK_ID");
        galaxy.setRequestTomcatSupport(requestTomcatSupport);
        
        
        
        RepositoryModule repo = new TcatRepositoryModule();
        // Tab 4 is only the starting value. TcatModule.initialize recomputes it when the user has
        // READ_ITEM. For example, with SERVER_VIEW, DEPLOYMENT_READ and VIEW_ALERTS the count goes
        // 1, 2, 3, so alerts get 3 and the repository gets 4. With none of those three
        // permissions, the repository gets 1.
        repo.setRepositoryTab(4);
        
        AlertModule alertModule = new AlertModule();
        // Supplies the alert module's null server, group and destination entries, each built with
        // an empty id and the label None.
        alertModule.setNullServer(new Server("", "None"));
        alertModule.setNullServerGroup(new ServerGroup("", "None"));
        alertModule.setNullServerTypeDestination(new ServerTypeDestination("", "None"));
        alertModule.setServerClass(Server.class);

   

        // TcatModule keeps references to repo and alertModule so that its initialize can set their
        // tab indices from the user's permissions.
        TcatModule tcatModule = new TcatModule(repo, alertModule, galaxy.getLicenseInfo());

        final PortletDefinitionTypes portletDefinitionTypes = new TcatPortletDefinitionTypes();
        
        final ChartDefinitionTypes chartDefinitionTypes = new TCatChartDefinitionTypes();
        tcatModule.setChartDefinitionTypes(chartDefinitionTypes);

        // The portlet factory receives the same chart definition types that were just set on the
        // module.
        tcatModule.setDashboardPortletFactory(new TcatDashboardPortletFactory(tcatModule,
                                                                              portletDefinitionTypes,
                                                                              chartDefinitionTypes));
        TcatChartFactory  chartImageFactory = new TcatChartFactory(tcatModule);
        // One TcatChartFactory instance serves as both the chart image factory and the chart
        // configuration factory.
        tcatModule.setChartImageFactory(chartImageFactory);
        tcatModule.setChartConfigurationFactory(chartImageFactory);

        // getTcatService creates the RPC proxy on first use and caches it. That makes both calls,
        // and the module itself, share one service instance.
        alertModule.setServerService(tcatModule.getTcatService());
        alertModule.setAlertTypeRendererFactory(new TcatAlertTypeRendererFactory(tcatModule.getTcatService(), alertModule));
        
        // Only after this call do the modules initialize, which includes TcatModule's tab-index
        // calculation.
        galaxy.initialize(Arrays.asList(new GalaxyModule[]{tcatModule, alertModule, repo}));
        // Polling starts at zero tries with a limit of 60. At 500 ms per retry, that is about 30
        // seconds of waiting.
        waitForApplicationInfoAndScheduleConsoleTimeout(galaxy, 0, 60);
    }

    private void showExtendedLicenseOffer(ConsoleGalaxy galaxy) {
        if (!shouldShowPopup(galaxy)) {
            return;
        }
    }

    private boolean shouldShowPopup(ConsoleGalaxy galaxy) {
        return false;
    }
    
        /**
         * If the application info is present, the idle timeout is scheduled and polling stops.
         * Otherwise the try count goes up and the method reschedules itself in 500 ms. For
         * example, tries 59 becomes 60, which is not above 60, so one more check is made. That
         * check turns 60 into 61 and returns. In total, 61 checks are made, and if the info never
         * arrives, no idle timer is ever set.
         */
        private void waitForApplicationInfoAndScheduleConsoleTimeout(final ConsoleGalaxy galaxy,
                                             final int                  tries,
                                             final int                  maxTries ) {
        if (galaxy.getApplicationInfo() != null) {
            logOutOnUserIdleTimeout(galaxy.getApplicationInfo().getConsoleInactivityTimeout());
            return;
        } else {
            // currentTries is final so that the anonymous Timer can capture it for the next call.
            final int currentTries = tries + 1;
            if (currentTries > maxTries) {
                return;
            }

            Timer t = new Timer()
            {
                public void run() {
                    waitForApplicationInfoAndScheduleConsoleTimeout(galaxy, currentTries, maxTries);
                }
            };
            t.schedule(500);
        }
    }

    /**
     * Puts a time out on the GWT.
     * 
     * @param consoleSessionTimeoutMinutes - Number of minutes of disuse before the GWT logs out. Negative or 0 will 
     *                                       not put on an inactivty timer.
     */
    private void logOutOnUserIdleTimeout(final int consoleSessionTimeoutMinutes) {
        // The flag makes setup happen at most once. A timeout of zero or less leaves the console
        // without an idle logout.
        if (!inactivityTimerSet && consoleSessionTimeoutMinutes > 0) {

            inactivityTimer = new Timer()
            {
                // The handler is removed first so that no later event can reschedule the timer
                // while the page is redirecting to logout.
                public void run() {
                    // Log out the user.
                    handlerRegistration.removeHandler();
                    inactivityTimer.cancel();
                    logOut(GWT.getHostPageBaseURL());
                }
            };
            // Converts minutes to milliseconds. For example, 30 minutes becomes 1,800,000 ms.
            inactivityTimer.schedule(consoleSessionTimeoutMinutes * 60000);

            Event.NativePreviewHandler handler = new Event.NativePreviewHandler()
            {
                // Every native event previewed on the page, such as a mouse move or key press,
                // cancels the countdown and restarts it at the full timeout.
                public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
                    inactivityTimer.cancel();
                    inactivityTimer.schedule(consoleSessionTimeoutMinutes * 60000);
                }
            };
            // The registration is kept so that the timer's run method can remove the handler.
            // Setting the flag stops a later call from adding a second timer and a second handler.
            handlerRegistration = Event.addNativePreviewHandler(handler);
            inactivityTimerSet = true;
        }
    }

    /**
     * Forwards to the logout page. This ensures that the user is logged out on both the server side and the client side.
     * 
     * @param url - String for the base URL of the server.
     */
    private static native void logOut(String url)
    /*-{
        $wnd.location = url + "logout?for=tcat";                  
    }-*/;
}
