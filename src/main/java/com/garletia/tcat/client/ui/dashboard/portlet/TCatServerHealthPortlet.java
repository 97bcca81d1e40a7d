/*
 * Adds an active-sessions row to the server health portlet. appendExtraLabels adds a caption and a
 * value label to the container, and onReceivedServerHealthPortletInfo writes the session count
 * into that same value label.
 */
package com.garletia.tcat.client.ui.dashboard.portlet;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.google.gwt.user.client.ui.Label;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.client.dashboard.portlet.ServerHealthPortlet;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;
import com.garletia.tcat.dto.TCatServerHealthPortletInfo;

import org.mule.galaxy.ee.common.dto.ServerHealthPortletInfo;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;

public class TCatServerHealthPortlet extends ServerHealthPortlet {

    /**
     * This label is created once with the portlet and shared by both methods, so each new info
     * updates the label already in the layout instead of adding another.
     */
    private final Label activeSessions = new Label();

    public TCatServerHealthPortlet(AbstractConsoleModule consoleModule,
                                   PortletDefinition portletDefinition,
                                   PortletDefinitionType portletDefinitionType) {
        super(consoleModule, portletDefinition, portletDefinitionType);
    }

    @Override
    protected void appendExtraLabels(LayoutContainer container) {
        container.add(WidgetHelper.leftColumnLabel("Active Sessions:", "SERVER_HEALTH_PORTLET_LABEL_ACTIVE_SESSIONS_ID"));
        container.add(WidgetHelper.cellLabel(activeSessions, "SERVER_HEALTH_PORTLET_ACTIVE_SESSIONS_COUNT_ID"));
    }

    protected void onReceivedServerHealthPortletInfo(ServerHealthPortletInfo info) {
        // The cast means any other ServerHealthPortletInfo subtype throws ClassCastException; a
        // count of 12 is shown as "12".
        this.activeSessions.setText(Integer.toString(((TCatServerHealthPortletInfo) info).getActiveSessions()));
    }

}
