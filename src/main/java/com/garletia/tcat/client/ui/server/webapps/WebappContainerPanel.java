/*
 * Hosts the pages for one webapp of a server. showPage reads the webapp context and a view name
 * from the last route element. For "view" it rebuilds the sub-panel list with registerPanels and
 * shows the toolbar and card panel; for anything else it shows the webapp list. The parsed context
 * is handed to every sub-panel and shown in the breadcrumb, so registerPanels must run after
 * parsing. Showing the page again, or leaving it, first calls hidePage on the servlets panel so
 * its polling stops.
 */
package com.garletia.tcat.client.ui.server.webapps;

import com.extjs.gxt.ui.client.widget.CardPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.garletia.tcat.Server;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.ui.server.AbstractServerSubPanel;
import com.garletia.tcat.client.ui.server.AbstractServerSubPanelContainer;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.client.ui.server.webapps.lp.ApplicationInitParamsPanel;
import com.garletia.tcat.client.ui.server.webapps.lp.ApplicationJspPanel;
import com.garletia.tcat.client.ui.server.webapps.lp.ApplicationResourcePanel;
import com.garletia.tcat.client.ui.server.webapps.lp.ApplicationSessionPanel;
import com.garletia.tcat.client.ui.server.webapps.lp.ApplicationWebXMLPanel;
import com.garletia.tcat.client.util.TcatUIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.mule.galaxy.web.client.ui.panel.WidgetHelper;

/**
 * This is a container of the panels that are contained internally when viewing
 * a specific Webapp
 */
public class WebappContainerPanel extends AbstractServerSubPanelContainer {
    /**
     * Webapp context path such as "/examples/jsp", reset on each showPage call, and "/" when the
     * route carries none.
     */
    private String context;
    private final Server server;
    private TcatModule tcatModule;
    private WebappSummaryPanel summaryPanel;

    public WebappContainerPanel(ServerMenuPanel menuPanel, Server server) {
        super(menuPanel, server.getId());

        tcatModule = menuPanel.getTcatModule();
        this.server = server;
    }

    public void showPage(List<String> params) {
        // Runs before the panels are rebuilt so that the servlets panel from the previous view
        // gets its hidePage call.
        stopServletPolls();
        panel.clear();
        // A fresh card panel on each call, so cards from an earlier webapp are not kept.
        cardPanel = new CardPanel();

        String viewPanel = null;
        context = "";

        // /server/:id/webapps/:context
        if (params.size() >= 3 && params.get(1).equalsIgnoreCase("webapps")) {
            // Can have additional stuff at the end. We can safely assume it's the panel
            for (int i = 2; i < params.size(); i++) {
                String param = params.get(i);

                // Only the last element is parsed. For params [a, "webapps", "examples#jsp:view"]
                // the ':' is at index 12, so viewPanel is "view", param is "examples#jsp" and
                // context becomes "/examples/jsp". Without a ':' the context stays "" and
                // viewPanel stays null.
                if (i == params.size() -1) {
                    int idx = param.indexOf(':');
                    if (idx != -1) {
                        viewPanel = param.substring(idx + 1);
                        param =  param.substring(0, idx);
                        context = "/" + param.replace('#', '/');
                    }
                }
            }
        }

        if (context == null) {
            context = "/";
        }

        // An empty context from an unparsed route becomes "/"; parsed contexts already start with
        // "/".
        if (context.indexOf("/") == -1) {
            context = "/" + context;
        }

        // Only the "view" suffix shows the webapp's own panels; any other suffix, or none, shows
        // the list of webapps.
        if ("view".equals(viewPanel)) {
            registerPanels();

            panel.add(createToolbar());

            panel.add(cardPanel);
        } else {
            WebappListPanel listPanel = new WebappListPanel(menuPanel, serverId);
            cardPanel.add(listPanel);
            cardPanel.setActiveItem(listPanel);
            listPanel.doShowPage();
            panel.add(cardPanel);
        }

        startTimer();
    }

    @Override
    public void hidePage() {
        super.hidePage();

        // Both the servlets panel's polling and this container's timer stop when the webapp page
        // is left.
        stopServletPolls();
        cancelTimer();
    }

    /**
     * The servlets view polls on its own timer, which stops when the webapp's page is left.
     */
    private void stopServletPolls() {
        if (systemPanels != null) {
            for (AbstractServerSubPanel p : systemPanels) {
                if (p instanceof WebappServletsPanel) {
                    ((WebappServletsPanel) p).hidePage();
                }
            }
        }
    }

    @Override
    public void registerPanels() {
        // Builds a new list on each call, with every panel bound to the context parsed by showPage
        // at that moment.
        systemPanels = new ArrayList<AbstractServerSubPanel>();

        // use summary as the default panel
        summaryPanel = new WebappSummaryPanel(this, menuPanel, serverId, context);
        systemPanels.add(summaryPanel);

        WebappContextAttrPanel contextAttrPanel = new WebappContextAttrPanel(this,
                menuPanel,
                serverId,
                context);
        systemPanels.add(contextAttrPanel);


        
        // The sessions panel is added only when the user holds SERVER_SESSION_VIEW on this server.
        if(tcatModule.getGalaxy().hasPermissionForServer(server, "SERVER_SESSION_VIEW")) {
            ApplicationSessionPanel sessionPanel = new ApplicationSessionPanel(this, menuPanel, serverId, context);
            systemPanels.add(sessionPanel);
        }
        
        WebappFiltersPanel filterPanel = new WebappFiltersPanel(this, menuPanel, serverId, context);
        systemPanels.add(filterPanel);

        WebappFilterMappingsPanel filterMappingsPanel = new WebappFilterMappingsPanel(this, menuPanel, serverId, context);
        systemPanels.add(filterMappingsPanel);

        ApplicationInitParamsPanel initPanel = new ApplicationInitParamsPanel(this, menuPanel, serverId, context);
        systemPanels.add(initPanel);

        ApplicationJspPanel jspPanel = new ApplicationJspPanel(this, menuPanel, serverId, context);
        systemPanels.add(jspPanel);

        ApplicationResourcePanel resourcePanel = new ApplicationResourcePanel(this, menuPanel, serverId, context);
        systemPanels.add(resourcePanel);

        WebappServletsPanel servletPanel = new WebappServletsPanel(this, menuPanel, serverId, context);
        systemPanels.add(servletPanel);

        WebappServletMappingsPanel servletMappingsPanel = new WebappServletMappingsPanel(this, menuPanel, serverId, context);
        systemPanels.add(servletMappingsPanel);

        ApplicationWebXMLPanel webXmlPanel = new ApplicationWebXMLPanel(this, menuPanel, serverId, context);
        systemPanels.add(webXmlPanel);

        // alpha sort
        Collections.sort(systemPanels, new Comparator<AbstractServerSubPanel>() {
            public int compare(AbstractServerSubPanel o1, AbstractServerSubPanel o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
    }

    @Override
    protected AbstractServerSubPanel getDefaultPanel() {
        // Null until registerPanels has run once.
        return summaryPanel;
    }

    @Override
    public String getBaseNavUrl() {
        // For example, serverId "7" gives "server/7/webapps/".
        return "server/" + serverId + "/webapps/";
    }

    @Override
    public String getBaseNavName() {
        return "Webapps";
    }

    @Override
    public HorizontalPanel createNavigationWidget(String name, String baseUrl) {
        // Adds a server icon, the context label and a separator at indexes 3 to 5 of the
        // breadcrumb built by the superclass, so it depends on that layout.
        HorizontalPanel hp = super.createNavigationWidget(name, baseUrl);

        hp.insert(new Image("galaxy-plugins/images/tree/server.gif"), 3,
                  WidgetHelper.paddedCell(2));
        hp.insert(new Label(context), 4,
                  WidgetHelper.paddedCell(2));
        hp.insert(WidgetHelper.navSeparator(), 5, WidgetHelper.paddedCell(4));

        return hp;
    }
}
