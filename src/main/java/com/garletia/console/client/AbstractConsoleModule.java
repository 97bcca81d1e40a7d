/*
 * Gives each console product module a link back to the shell, one fixed alert module and RPC
 * proxies for dashboards and files that are built when first asked for. ConsoleGalaxy.start calls
 * initialize once per module, in list order, and only after its three start-up calls have
 * succeeded. The chart and portlet factories are plain slots that the module never fills itself.
 */
package com.garletia.console.client;

import com.garletia.console.ConsoleGalaxy;
import com.garletia.console.client.alert.AlertModule;
import com.garletia.console.client.dashboard.DashboardService;
import com.garletia.console.client.dashboard.DashboardServiceAsync;
import com.garletia.console.client.dashboard.portlet.BaseDashboardPortletFactory;
import com.garletia.console.client.filesystem.FileService;
import com.garletia.console.client.filesystem.FileServiceAsync;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

import org.mule.galaxy.ee.common.charts.AbstractChartFactory;
import org.mule.galaxy.ee.common.charts.ChartDefinitionTypes;
import org.mule.galaxy.ee.common.rpc.ServerServiceAsync;
import org.mule.galaxy.web.client.Galaxy;
import org.mule.galaxy.web.client.GalaxyModule;

/**
 * Base of a console product module: on initialize it creates the product's pages, then its
 * administration menu items. It also holds the dashboard and chart set-up and the console services.
 */
public abstract class AbstractConsoleModule implements GalaxyModule
{
    /**
     * Set once by the constructor and final, so every page of the module shares the same alert
     * module.
     */
    private final AlertModule alertModule;

    /**
     * Stays null until ConsoleGalaxy.start has called initialize.
     */
    private ConsoleGalaxy galaxy;

    /**
     * Both proxies stay null until their getter first runs; after that each getter returns the
     * proxy it made.
     */
    private DashboardServiceAsync dashboardService;

    private FileServiceAsync fileService;

    private BaseDashboardPortletFactory dashboardPortletFactory;

    private ChartDefinitionTypes chartDefinitionTypes;

    private AbstractChartFactory chartImageFactory;

    private AbstractChartFactory chartConfigurationFactory;

    public AbstractConsoleModule(AlertModule alertModule) {
        this.alertModule = alertModule;
    }

    public void initialize(Galaxy galaxy) {
        // The cast throws ClassCastException for a Galaxy that is not a ConsoleGalaxy. It comes
        // before the hooks so that they can use getGalaxy.
        this.galaxy = (ConsoleGalaxy) galaxy;
        // Pages come first, then menu items; start() builds the administration tab only after
        // every module has run both steps.
        createPages();
        createAdministrationMenuItems();
    }

    /**
     * Creates the module's tabs and registers their pages.
     */
    protected abstract void createPages();

    /**
     * Adds the module's items to the administration panel.
     */
    protected abstract void createAdministrationMenuItems();

    /**
     * @return the service of the product's servers.
     */
    public abstract ServerServiceAsync<?> getServerService();

    public ConsoleGalaxy getGalaxy() {
        return galaxy;
    }

    public AlertModule getAlertModule() {
        return alertModule;
    }

    /**
     * @return the dashboard service at ../handler/dashboard.rpc, created on first call.
     */
    public DashboardServiceAsync getDashboardService() {
        if (dashboardService == null) {
            // The entry point is relative to the module base URL, so a base ending in app/
            // resolves to the sibling handler/dashboard.rpc.
            dashboardService = (DashboardServiceAsync) GWT.create(DashboardService.class);
            ((ServiceDefTarget) dashboardService).setServiceEntryPoint(GWT.getModuleBaseURL()
                                                                       + "../handler/dashboard.rpc");
        }
        return dashboardService;
    }

    /**
     * @return the file service at ../handler/file.rpc, created on first call.
     */
    public FileServiceAsync getFileService() {
        if (fileService == null) {
            // Same lazy pattern as the dashboard service, resolved against the module base URL.
            fileService = (FileServiceAsync) GWT.create(FileService.class);
            ((ServiceDefTarget) fileService).setServiceEntryPoint(GWT.getModuleBaseURL() + "../handler/file.rpc");
        }
        return fileService;
    }

    /**
     * Returns null until setDashboardPortletFactory has been called.
     */
    public BaseDashboardPortletFactory getDashboardPortletFactory() {
        return dashboardPortletFactory;
    }

    public void setDashboardPortletFactory(BaseDashboardPortletFactory dashboardPortletFactory) {
        this.dashboardPortletFactory = dashboardPortletFactory;
    }

    public ChartDefinitionTypes getChartDefinitionTypes() {
        return chartDefinitionTypes;
    }

    public void setChartDefinitionTypes(ChartDefinitionTypes chartDefinitionTypes) {
        this.chartDefinitionTypes = chartDefinitionTypes;
    }

    /**
     * The image factory and the configuration factory are separate slots of the same type, so each
     * can be given its own factory.
     */
    public AbstractChartFactory getChartImageFactory() {
        return chartImageFactory;
    }

    public void setChartImageFactory(AbstractChartFactory chartImageFactory) {
        this.chartImageFactory = chartImageFactory;
    }

    public AbstractChartFactory getChartConfigurationFactory() {
        return chartConfigurationFactory;
    }

    public void setChartConfigurationFactory(AbstractChartFactory chartConfigurationFactory) {
        this.chartConfigurationFactory = chartConfigurationFactory;
    }
}
