/*
 * Builds dashboard portlet renderers for this module. createRenderer compares the definition's
 * type with known portlet ids and builds the matching portlet. Deployment status gets a variant
 * labelled "Webapps", and server health, webapp status and server overview get module-specific
 * portlets. Any other type falls back to the base factory. The module reference is kept separately
 * because these portlets take a TcatModule rather than the base console module.
 */
package com.garletia.tcat.client.portlet;

import com.garletia.console.client.dashboard.portlet.AbstractDashboardPortlet;
import com.garletia.console.client.dashboard.portlet.BaseDashboardPortletFactory;
import com.garletia.console.client.dashboard.portlet.DeploymentStatusPortlet;
import com.garletia.console.client.dashboard.portlet.PortletDefinitionTypes;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.ui.dashboard.portlet.TCatServerHealthPortlet;
import com.garletia.tcat.client.ui.dashboard.portlet.TCatServerOverviewPortlet;
import com.garletia.tcat.client.ui.dashboard.portlet.WebappStatusPortlet;

import org.mule.galaxy.ee.common.charts.ChartDefinitionTypes;

public class TcatDashboardPortletFactory extends BaseDashboardPortletFactory {

    /**
     * Kept typed as TcatModule because getConsoleModule() returns the base type, which the
     * module-specific portlets do not accept.
     */
    private final TcatModule tcatModule;

    public TcatDashboardPortletFactory(TcatModule tcatModule,
                                       PortletDefinitionTypes portletDefinitionTypes,
                                       ChartDefinitionTypes chartDefinitionTypes) {
        super(tcatModule, portletDefinitionTypes, chartDefinitionTypes);
        this.tcatModule = tcatModule;
    }

    @Override
    public AbstractDashboardPortlet createRenderer(PortletDefinition portletDef) {
        // The server id is passed only to the deployment status and server overview portlets.
        String type = portletDef.getType();
        String serverId = portletDef.getServerId();
        if (type.equals(PortletDefinitionTypes.DEPLOYMENT_STATUS_PORTLET.getId())) {
            // An anonymous subclass changes only the application column heading and otherwise
            // keeps the shared portlet.
            return new DeploymentStatusPortlet(getConsoleModule(), portletDef,
                    PortletDefinitionTypes.DEPLOYMENT_STATUS_PORTLET, serverId) {
                @Override
                protected String getApplicationColumnLabel() {
                    return "Webapps";
                }
            };
        } else if (type.equals(PortletDefinitionTypes.GLOBAL_SERVER_HEALTH_PORTLET.getId())) {
            return new TCatServerHealthPortlet(tcatModule, portletDef,
                    PortletDefinitionTypes.GLOBAL_SERVER_HEALTH_PORTLET);
        } else if (type.equals(TcatPortletDefinitionTypes.WEBAPP_STATUS.getId())) {
            return new WebappStatusPortlet(tcatModule, portletDef,
                    TcatPortletDefinitionTypes.WEBAPP_STATUS);
        } else if (type.equals(PortletDefinitionTypes.SERVER_OVERVIEW_STATUS_PORTLET.getId())) {
            // TcatPortletDefinitionTypes.SERVER_OVERVIEW_STATUS_PORTLET is the inherited static
            // field, so it is the same constant that the type check uses.
            return new TCatServerOverviewPortlet(tcatModule, portletDef,
                    TcatPortletDefinitionTypes.SERVER_OVERVIEW_STATUS_PORTLET, serverId);
        }

        return super.createRenderer(portletDef);
    }
}
