/*
 * Gives TCat dashboard portlets a typed handle on their TcatModule. Both constructors pass the
 * module to the group-support base class, then keep it again in a field typed as TcatModule.
 * Subclasses can then call module-specific services such as getTcatService without casting. The
 * second constructor also forwards a server ID.
 */
package com.garletia.tcat.client.ui.dashboard.portlet;

import com.garletia.console.client.dashboard.portlet.AbstractGroupSupportDashboardPortlet;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;
import com.garletia.tcat.client.TcatModule;

public abstract class AbstractTcatGroupSupportDashboardPortlet extends
        AbstractGroupSupportDashboardPortlet {

    /**
     * Both constructors set this only after super returns, so it is still null while the base
     * constructor runs.
     */
    protected TcatModule tcatModule;

    public AbstractTcatGroupSupportDashboardPortlet(TcatModule tcatModule,
                                                    PortletDefinition portletDefinition,
                                                    PortletDefinitionType portletDefinitionType) {
        super(tcatModule, portletDefinition, portletDefinitionType);
        this.tcatModule = tcatModule;
    }

    public AbstractTcatGroupSupportDashboardPortlet(TcatModule tcatModule,
                                                    PortletDefinition portletDefinition,
                                                    PortletDefinitionType portletDefinitionType,
                                                    String serverId) {
        super(tcatModule, portletDefinition, portletDefinitionType, serverId);
        this.tcatModule = tcatModule;
    }
}
