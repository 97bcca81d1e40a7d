/*
 * Base for the server monitoring panels, which show remote HTML pages inside the client; each
 * subclass names its first page through getStartupUrl. On showPage the panel builds its widgets
 * once through doInit, then loads the module base URL plus that page into a RemoteHtmlPanel. Every
 * request that panel builds carries the server ID in a header, and after each load the navigation
 * strip is refilled from getBreadcrumbsNavBar. hidePage and onUnload fire a page-leave event on
 * the HTML panel, so hidePage needs showPage to have run first.
 */
package com.garletia.tcat.client.ui.server.monitoring;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.client.ui.server.webapps.AbstractWebappPanel;
import com.garletia.tcat.client.ui.server.webapps.WebappContainerPanel;

import java.util.List;

import org.mule.galaxy.ee.web.client.ui.RemoteHtmlPanel;
import org.mule.galaxy.web.client.ui.panel.Showable;

public abstract class AbstractMonitoringPanel extends AbstractWebappPanel
        implements Showable {

    protected RemoteHtmlPanel htmlPanel;

    protected VerticalPanel vertPanel;
    
    protected FlowPanel navPanel;

    protected Widget widget = new HorizontalPanel();

    /**
     * Header that carries serverId on each request the HTML panel builds, so the page is fetched
     * for that server.
     */
    private static final String HEADER_X_REMOTE_SERVER_ID = "X-Remote-Server-Id";

    private String baseUrl;

    public AbstractMonitoringPanel(String serverId) {
	super();
	// Captured once so that fireNewPage can resolve relative page paths against the module base.
	this.baseUrl = GWT.getModuleBaseURL();
	this.serverId = serverId;
    }

    public AbstractMonitoringPanel(WebappContainerPanel container,
	    ServerMenuPanel menuPanel, String serverId, String context) {
	super(container, menuPanel, serverId, context);
	this.serverId = serverId;
    }

    public void showPage(List<String> params) {
	super.onLoad();
	// doInit runs only on the first show; later shows reuse the same HTML panel and nav strip.
	if (htmlPanel == null) {
	    doInit();
	}
	String url = getStartupUrl();
	htmlPanel.load(GWT.getModuleBaseURL() + url);
    }

    protected void doInit() {

	navPanel = new FlowPanel();
	add(navPanel);

	htmlPanel = new RemoteHtmlPanel() {

	    protected RequestBuilder createRequestBuilder(String url) {
		RequestBuilder builder = super.createRequestBuilder(url);
		// A null or blank server ID stops the request from being built at all, rather than letting
		// it go out without the header.
		if (serverId == null || serverId.trim().length() == 0)
		    throw new IllegalArgumentException(
			    "Server ID was not passed to this component");
		builder.setHeader(HEADER_X_REMOTE_SERVER_ID, serverId);
		return builder;
	    }

	    protected void onPostLoad() {
		Widget widget = getBreadcrumbsNavBar();
		// Cleared first so that the strip shows only the bar for the latest load and not one
		// stacked per page.
		navPanel.clear();
		if (widget != null) {
		    navPanel.add(widget);
		}
		
	    }

	};
	add(htmlPanel);
	htmlPanel.getBypassTriggers().add("/download/");
	
    }

    public void hidePage() {
	htmlPanel.firePageLeaveEvent();
    }

    public void fireNewPage(String url) {
	htmlPanel.load(baseUrl + url);
    }

    public void onUnload() {
	// Guarded because the panel can be unloaded before it was ever shown, while htmlPanel is still
	// null.
	if (htmlPanel != null) {
	    htmlPanel.firePageLeaveEvent();
	}
	super.onUnload();
    }

    public String getServerId() {
	return serverId;
    }

    public void setServerId(String serverId) {
	this.serverId = serverId;
    }

    /**
     * Path relative to the module base URL, such as ../monitor/status.htm, which is loaded on
     * every showPage.
     */
    public abstract String getStartupUrl();

    // default is an empty nav bar; panels with a menu override this
    public LayoutContainer getBreadcrumbsNavBar() {
	return new LayoutContainer();
    }

}
