/*
 * Adds a Tomcat row to the server overview portlet. appendSummaryFields places a caption and the
 * tomcatVersion label, and setTableValues fills that label after the base class has filled its own
 * fields.
 */
package com.garletia.tcat.client.ui.dashboard.portlet;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.google.gwt.user.client.ui.Label;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.dashboard.portlet.ServerOverviewPortlet;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;
import com.garletia.tcat.Server;
import com.garletia.tcat.client.ui.TCatClientId;

import org.mule.galaxy.ee.common.dto.AbstractServer;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;

public class TCatServerOverviewPortlet extends ServerOverviewPortlet {

    /**
     * This is built in a field initializer, which runs only after the base constructor has
     * returned.
     */
    private Label tomcatVersion = getDefaultLabel(TCatClientId.SERVER_OVERVIEW_PORTLET_TOMCAT_ID);

    public TCatServerOverviewPortlet(AbstractConsoleModule consoleModule, PortletDefinition portletDefinition, PortletDefinitionType portletDefinitionType, String serverId) {
        super(consoleModule, portletDefinition, portletDefinitionType, serverId);
    }

    @Override
    protected void appendSummaryFields(LayoutContainer c) {
        c.add(WidgetHelper.leftColumnLabel("Tomcat:", TCatClientId.SERVER_OVERVIEW_PORTLET_LABEL_TOMCAT_ID));
        c.add(tomcatVersion);
    }

    @Override
    protected void setTableValues(AbstractServer server) {
        super.setTableValues(server);

        // The cast requires the AbstractServer passed in to be a com.garletia.tcat.Server; its
        // getType() value is what the Tomcat row shows.
        Server s = (Server) server;

        this.tomcatVersion.setText(s.getType());
    }

}
