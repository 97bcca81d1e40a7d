/*
 * Monitoring panel for deployed web applications that opens on the monitor index page. It keeps
 * parallel arrays of menu titles and page URLs, matched by index, and can select the list-box
 * entry whose page matches a loaded URL.
 */
package com.garletia.tcat.client.ui.server.monitoring;

import com.extjs.gxt.ui.client.widget.HtmlContainer;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;

public class ApplicationsPanel extends AbstractMonitoringPanel {
    private final String[] APPS_MENU_TITLES = { "Summary", "Sessions",
	    "Attributes", "JSPs", "Resources", "Context descriptor",
	    "Deployment descriptor", "Servlets", "Filters", "Parameters" };

    /**
     * Lines up by index with APPS_MENU_TITLES; each entry ends in webapp= so that an application
     * name can follow.
     */
    private final String[] APPS_MENU_PAGES = {
	    "../monitor/appsummary.htm?amp;size=&webapp=",
	    "../monitor/sessions.htm?amp;size=&webapp=",
	    "../monitor/appattributes.htm?webapp=",
	    "../monitor/app/jsp.htm?webapp=",
	    "../monitor/resources.htm?webapp=",
	    "../monitor/adm/viewcontextxml.htm?webapp=",
	    "../monitor/app/viewwebxml.htm?webapp=",
	    "../monitor/servlets.htm?webapp=",
	    "../monitor/appfilters.htm?webapp=",
	    "../monitor/appinitparams.htm?webapp=" };

    private final String APPS_PAGE = "../monitor/index.htm";

    private ListBox menu;
    private HtmlContainer webappLink;
    private String webapp;
    
    private int selectedMenuIndex;
    
    public ApplicationsPanel(String serverId) {
	super(serverId);
	
	menu = new ListBox();
	webappLink = new HtmlContainer();
	webapp = null;
    }
    
    /**
     * Unlike showPage(List), this overload does not call doInit, so htmlPanel must already exist
     * when it runs.
     */
    public void showPage() {
	super.onLoad();
	
        String url = getStartupUrl();
        String baseUrl = GWT.getModuleBaseURL();
	htmlPanel.load(baseUrl + url);
    }

    protected void renderBodyContent() {
	LayoutContainer container = new LayoutContainer();
	container.setAutoHeight(true);
	container.add(new Label("Body"));
	add(container);
    }

    public String getStartupUrl() {
        return APPS_PAGE;
    }

    public String getName() {
	return null;
    }

    private void setSelectedMenuItem(String url) {
	// prefix ".." so the "../monitor" path can be matched
	url = ".." + url;
	// Takes the text from the last ../monitor up to the first ?, so /monitor/servlets.htm?webapp=x
	// becomes ../monitor/servlets.htm. The url must contain both parts, or substring throws.
	String parseUrl = url.substring(url.lastIndexOf("../monitor"),
		url.indexOf("?"));
	for (int i = 0; i < APPS_MENU_PAGES.length; i++) {
	    String menuUrl = APPS_MENU_PAGES[i];
	    // startsWith is used rather than equals because menu entries carry query strings; the
	    // first matching entry wins.
	    if (menuUrl.startsWith(parseUrl)) {
		menu.setSelectedIndex(i);
		return;
	    }
	}
	// When no page matches, the list box returns to the stored selectedMenuIndex, which is the int
	// default 0 until it is assigned.
	menu.setSelectedIndex(selectedMenuIndex);
    }
    
    @Override
    public void doShowPage() {
    }

    @Override
    public void refresh() {
    }

}
