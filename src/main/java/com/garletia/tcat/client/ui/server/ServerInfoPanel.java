/*
 * Shows one server's details as a set of tabs, chosen by history parameters made of a server id
 * followed by an optional tab name. showPage loads the server through the asynchronous service,
 * and showServer then builds the tabs, recording each tab's href in tabNames in order. showServer
 * hands tabNames to a ShowableTabListener, which switches tabs by name. A repeating timer is
 * started in showPage and cancelled in hidePage; it refetches the server every ten seconds,
 * updates the dashboard, and enables or disables tabs from the reported health. Selecting a tab
 * swaps the help panel shown above the tabs.
 */
package com.garletia.tcat.client.ui.server;

import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.ReloadableTabPanel;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.ConsoleGalaxy;
import com.garletia.console.client.filesystem.FileBrowsePanel;
import com.garletia.console.client.server.jmx.JMXBrowsePanel;
import com.garletia.tcat.Server;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.ui.ServerConstants;
import com.garletia.tcat.client.ui.server.log.LogListPanel;
import com.garletia.tcat.client.ui.server.monitoring.ConnectorStatsPanel;
import com.garletia.tcat.client.ui.server.monitoring.StatusPanel;
import com.garletia.tcat.client.ui.server.settings.ServerSettingsPanel;
import com.garletia.tcat.client.ui.server.system.SystemContainerPanel;
import com.garletia.tcat.client.ui.server.threads.ThreadListPanel;
import com.garletia.tcat.client.ui.server.webapps.WebappContainerPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mule.galaxy.ee.common.dto.ServerHealth;
import org.mule.galaxy.ee.common.util.WidgetUtil;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.ShowableTabListener;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

public class ServerInfoPanel extends AbstractFlowComposite {

    /**
     * Id of the server on display. It is compared with the incoming id so that a repeat visit only
     * switches tabs, and it is reset to null on hide so that the next visit reloads.
     */
    private String serverId;

    private Server server;

    private final ServerMenuPanel menuPanel;

    /**
     * Last history parameters: index 0 is the server id and index 1 an optional tab href such as
     * "logs".
     */
    private List<String> params;

    private TabPanel tabPanel;

    /**
     * Tab items are kept so that health updates can select, enable or disable them. filesTabItem
     * and threadsTabItem are assigned only when the user has the matching permission.
     */
    private TabItem dashboardTabItem;
    private TabItem settingsTabItem;
    private TabItem webappsTabItem;
    private TabItem logsTabItem;
    private TabItem threadsTabItem;
    private TabItem sysinfoTabItem;
    private TabItem statusTabItem;
    private TabItem connectorsTabItem;
    private TabItem filesTabItem;
    private TabItem jmxTabItem;

    private ContentPanel contentPanel;

    /**
     * Heading prefix; the server name is appended, for example "Server Details: web1".
     */
    public static String SERVER_PANEL_LABEL = "Server Details: ";

    /**
     * The help panel currently inserted at the top of contentPanel, tracked so that setHelp can
     * remove it.
     */
    private InlineHelpPanel currentHelp;

    private ServerConstants serverConstants;

    /**
     * Hrefs of the built tabs in the order they were added, so entry i names tab i.
     */
    private List<String> tabNames;

    private ShowableTabListener tabListener;

    private ServerDashboardPanel serverDashboardPanel;

    private final TcatModule tcatModule;

    private ConsoleGalaxy galaxy;

    public ServerInfoPanel(final ServerMenuPanel menuPanel, final TcatModule tcatModule) {
        this.tcatModule = tcatModule;
        galaxy = tcatModule.getGalaxy();
        this.menuPanel = menuPanel;
        tabNames = new ArrayList<String>();
        serverConstants = tcatModule.getServerConstants();
    }

    /**
     * Polls the current serverId and passes each result to the dashboard and to onHealthUpdate. It
     * relies on showServer having already created serverDashboardPanel and tabPanel.
     */
    private Timer serverRefreshTimer = new Timer() {
		public void run() {
			tcatModule.getTcatService().getServer(serverId, new AbstractCallback<Server>(menuPanel) {
				@Override
                public void onCallSuccess(Server s) {
					serverDashboardPanel.updateServerStatus(s);
					onHealthUpdate(s);
                }
			});
		}
	};

    public void showPage(List<String> params) {
        this.params = params;
        // For the id already shown, for example params ["17","logs"] while 17 is on screen, only
        // the tab changes, with no refetch or rebuild.
        if (params.size() > 0) {
            String nextId = params.get(0);
            if(nextId.equals(serverId)) {
                selectTab();
                return;
            }
            serverId = nextId;
        }

        // Clearing before the fetch returns leaves the panel empty until showServer rebuilds it.
        panel.clear();

        tcatModule.getTcatService().getServer(serverId, new AbstractCallback<Server>(menuPanel) {
            @Override
            public void onCallSuccess(Server s) {
                server = s;
                showServer();
                onHealthUpdate(s);
            }

            public void onCallFailure(Throwable exception) {
                // A missing server sends the user to the all-servers list with a message; other
                // failures go to the default handling.
                if (exception instanceof ItemNotFoundException) {
                    tcatModule.getGalaxy().setMessageAndGoto("servers/all", "The specified server does not exist.");
                } else {
                    super.onFailure(exception);
                }
            }
        });
        // Starts polling every 10000 ms, that is ten seconds, for the server being shown.
        serverRefreshTimer.scheduleRepeating(10000);

	} 

	@Override
	public void hidePage() {
	    super.hidePage();
	    // Forgetting the id makes the next showPage for the same server fetch and rebuild instead
	    // of only selecting a tab.
	    serverId = null;
		serverRefreshTimer.cancel();
	    if (tabListener != null) {
            tabListener.hidePage();
        }

	}

	/**
	 * Rebuilds the whole tab set from the loaded server. tabNames is cleared first because addTab
	 * appends to it and the listener reads it by position.
	 */
	public void showServer() {
	    panel.clear();
	    tabNames.clear();
        contentPanel = new FullContentPanel();
        contentPanel.setHeading(SERVER_PANEL_LABEL + server.getName());

        tabPanel = new ReloadableTabPanel();
		tabPanel.addStyleName("x-tab-panel-header_sub1");
		tabPanel.setAutoHeight(true);

        currentHelp = new InlineHelpPanel(serverConstants.servers_Details_Tip());
        contentPanel.add(currentHelp);

        //Dashboard tab
        serverDashboardPanel = new ServerDashboardPanel( menuPanel.getTcatModule(), server, menuPanel);
        dashboardTabItem = addTab("Dashboard", "dashboard", serverDashboardPanel, serverConstants.servers_Details_Tip());
        
        //Webapps tab
        WebappContainerPanel webappsPanel = new WebappContainerPanel(menuPanel, server);
        webappsTabItem = addTab("Webapps", "webapps", webappsPanel,
                serverConstants.servers_Details_Apps_Tip());

        //System tab
        SystemContainerPanel systemPanel = new SystemContainerPanel(menuPanel, server);
        sysinfoTabItem = addTab("System", "sysinfo", systemPanel,
                new InlineHelpPanel(serverConstants.servers_Details_SysInfo_Tip(), 21));

        //File Browser tab
        if(galaxy.hasPermissionForServer(server, "SERVER_FILES_VIEW")) {
            FileBrowsePanel browsePanel = new FileBrowsePanel(server, menuPanel, tcatModule.getGalaxy(), tcatModule.getFileService());
            filesTabItem = addTab("Files", "files", browsePanel,
                    new InlineHelpPanel(serverConstants.servers_Details_Files_Tip(), 20));
        }

        //Log tab
        LogListPanel logsPanel = new LogListPanel(menuPanel, serverId);
        logsTabItem = addTab("Logs", "logs", logsPanel, serverConstants.servers_Details_Logs_Tip());

        //Thread tab
        if(galaxy.hasPermissionForServer(server, "SERVER_THREADS_VIEW")) {
            ThreadListPanel threadsPanel = new ThreadListPanel(menuPanel, serverId);
            threadsTabItem = addTab("Threads", "threads", threadsPanel,
                    new InlineHelpPanel(serverConstants.servers_Details_Threads_Tip(), 19));
        }

        //Status tab
        StatusPanel statusPanel = new StatusPanel(serverId);
        statusTabItem = addTab("Status", "status", statusPanel, serverConstants.servers_Details_Status_Tip());

        //Connectors tab
        ConnectorStatsPanel connectorsPanel = new ConnectorStatsPanel(serverId);
        connectorsTabItem = addTab("Connectors", "connectors", connectorsPanel, serverConstants.servers_Details_Tip());

        //Jmx Tab
        JMXBrowsePanel jmxBrowsePanel = new JMXBrowsePanel(menuPanel.getTcatModule().getTcatService(), serverId);
        jmxTabItem = addTab("Jmx", "jmx", jmxBrowsePanel, serverConstants.servers_Details_Tip());

        //Settings tab
        ServerSettingsPanel serverSettingsPanel = new ServerSettingsPanel(this, menuPanel, server);
        settingsTabItem = addTab("Settings", "settings", serverSettingsPanel, serverConstants.servers_Details_Tip());

        // The listener maps tabs to positions through tabNames, which is cleared at the top of
        // showServer so it holds only this build's tabs.
        tabListener = new ShowableTabListener(tabPanel, menuPanel, "server/" + serverId, params, tabNames);
		tabPanel.addListener(Events.Select, tabListener);
		// Selection follows the params: with a tab name the listener shows that tab, otherwise the
		// first tab, Dashboard, is selected.
		selectTab();

		contentPanel.add(tabPanel);
        panel.add(contentPanel);
	}

	/**
	 * Overload that wraps a plain tip string in an InlineHelpPanel; the other overload takes a
	 * prebuilt panel, some of which are built with an extra numeric argument.
	 */
	private TabItem addTab(String name, String href, Widget panel, String tip) {
	   return addTab(name, href, panel, new InlineHelpPanel(tip));
	}

	/**
	 * Adds a tab whose element id is "SERVER_TAB_PREFIX-" plus the label, for example
	 * "SERVER_TAB_PREFIX-Logs". It records the href in tabNames and swaps in this tab's help panel
	 * whenever the tab is selected.
	 */
	private TabItem addTab(String name, String href, Widget panel, final InlineHelpPanel help) {
	    tabNames.add(href);
		TabItem item = new TabItem(name);
        item.setId("SERVER_TAB_PREFIX-"+name);
		item.add(panel);
        item.addListener(Events.Select, new Listener<ComponentEvent>() {
			@Override
            public void handleEvent(ComponentEvent be) {
			    setHelp(help);
            }
		});
		tabPanel.add(item);
		return item;
	}

	private void selectTab() {
		// Does nothing until showServer has created the listener. After that it refreshes the
		// listener's params before choosing the tab.
		if (tabListener != null) {
			tabListener.setParams(params);
			if(params.size() > 1) {
                String tabName = params.get(1);
                tabListener.showTab(tabName);
            } else {
                tabPanel.setSelection(tabPanel.getItem(0));
            }
		}
	}

    /**
     * Maps the reported health to tab state. No health selects Dashboard and disables the tabs.
     * "fail" or "Unknown" moves to Settings, unless it is already selected, and disables them.
     * "ok" enables them, and any other status leaves the tabs as they are.
     */
    private void onHealthUpdate(Server s) {
        ServerHealth h = s.getHealth();
        if(h == null) {
            tabPanel.setSelection(dashboardTabItem);
            toggleTabItems(false);
        } else if("fail".equals(h.getLastStatus()) ||
                  "Unknown".equals(h.getLastStatus())) {
            // Settings stays usable because toggleTabItems does not include it, so a failing
            // server's settings can still be opened.
            if(!tabPanel.getSelectedItem().equals(settingsTabItem)) {
                tabPanel.setSelection(settingsTabItem);
            }
            toggleTabItems(false);
        } else if("ok".equals(h.getLastStatus())) {
            toggleTabItems(true);
        }
    }

    private void toggleTabItems(boolean value) {
        // The nine listed tabs are switched together to the given state, enabled for true and
        // disabled for false.
        WidgetUtil.setComponentState(Arrays.asList(new TabItem[]{
            dashboardTabItem,
            webappsTabItem,
            filesTabItem,
            logsTabItem,
            threadsTabItem,
            sysinfoTabItem,
            statusTabItem,
            connectorsTabItem,
            jmxTabItem}), value);
    }

    private void setHelp(InlineHelpPanel helpPanel) {
        // The new help goes in at index 0 so that it stays above the tab panel, and layout(true)
        // makes the container lay out again after the swap.
        contentPanel.remove(currentHelp);        
        currentHelp = helpPanel;
        contentPanel.insert(helpPanel, 0);
        contentPanel.layout(true);
    }

	public ContentPanel getContentPanel() {
		return contentPanel;
	}

	public void setContentPanel(ContentPanel contentPanel) {
		this.contentPanel = contentPanel;
	}

}
