/*
 * Builds the system section of one server's UI. Each showPage call rebuilds the container with a
 * toolbar above a card panel. The card panel holds four newly created sub-panels for runtime info,
 * OS info, memory utilization and system properties, and then the inherited timer is started. The
 * info panel is the default card, and each sub-panel gets this container, the menu panel and the
 * server id.
 */
package com.garletia.tcat.client.ui.server.system;

import com.extjs.gxt.ui.client.widget.CardPanel;
import com.garletia.tcat.Server;
import com.garletia.tcat.client.ui.server.AbstractServerSubPanel;
import com.garletia.tcat.client.ui.server.AbstractServerSubPanelContainer;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;

import java.util.Arrays;
import java.util.List;

public class SystemContainerPanel extends AbstractServerSubPanelContainer 
{
    private SystemInfoPanel infoPanel;
    
    public SystemContainerPanel (ServerMenuPanel menuPanel, Server server) {
        super(menuPanel, server.getId());
    }

    public void showPage(List<String> params)
    {
        // Clearing first and making a new card panel means repeated calls replace the previous
        // widgets instead of appending to them.
        panel.clear();
        cardPanel = new CardPanel();

        if (params.size() >= 3 && params.get(1).equalsIgnoreCase("sysinfo"))
        {
            for (int i=2; i < params.size(); i++)
            {
                String param = params.get(i);
                if (i == params.size() - 1)
                {
                    int idx = param.indexOf(':');
                    if (idx != -1) param = param.substring(0, idx);
                }
            }
        }

        // Must run before the loop below, which reads systemPanels.
        registerPanels();

        panel.add(createToolbar());
        
        for (AbstractServerSubPanel c : systemPanels) {
            cardPanel.add(c);
        }

        panel.add(cardPanel);
        startTimer();
    }
    
    @Override
    protected AbstractServerSubPanel getDefaultPanel() {
        // Null until registerPanels has run; after that, it is the info panel from the latest
        // registration.
        return infoPanel;
    }
    
    @Override
    public void registerPanels() {
        SystemPropertiesPanel propertiesPanel = new SystemPropertiesPanel(this,
                                                                          menuPanel,
                                                                          serverId);

        SystemMemoryUtilizationPanel memoryPanel = new SystemMemoryUtilizationPanel(this,
                                                                                    menuPanel,
                                                                                    serverId);

        SystemOSInfoPanel osInfoPanel = new SystemOSInfoPanel(this, menuPanel, serverId);

        infoPanel = new SystemInfoPanel(this, menuPanel, serverId);

        // The cast fixes the list's element type to AbstractServerSubPanel, and the list order
        // sets the order in which showPage adds the cards. Arrays.asList returns a fixed-size
        // list, so panels cannot be appended to it later.
        systemPanels = Arrays.asList((AbstractServerSubPanel) infoPanel,
                                     osInfoPanel,
                                     memoryPanel,
                                     propertiesPanel);
    }

    @Override
    public String getBaseNavUrl()
    {
        // Panel navigation paths are built from this prefix, e.g. serverId "s1" gives
        // "server/s1/sysinfo".
        return "server/" + serverId + "/sysinfo";
    }

    @Override
    public String getBaseNavName()
    {
        return "System Info";
    }

}
