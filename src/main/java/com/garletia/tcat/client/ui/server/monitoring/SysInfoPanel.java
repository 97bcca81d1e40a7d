/*
 * Monitoring panel for system information that adds a breadcrumb bar holding a server icon, the
 * server name and a drop-down of four pages. doInit builds that bar after the base setup. The base
 * HTML panel then places it in the nav strip after each load through the overridden
 * getBreadcrumbsNavBar. Choosing an entry loads the page at the same index in menuPages.
 */
package com.garletia.tcat.client.ui.server.monitoring;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboValue;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.garletia.tcat.client.ui.Images;

import org.mule.galaxy.web.client.ui.panel.WidgetHelper;

public class SysInfoPanel extends AbstractMonitoringPanel {

    private SimpleComboBox<String> menu;
    private HorizontalPanel hp;
    private String serverName;

    /**
     * Indexed in step with menuValues; both arrays must keep the same order and length, or a
     * selection opens the wrong page or goes out of bounds.
     */
    private static String menuPages[] = { "../monitor/sysinfo.htm",
	    "../monitor/memory.htm", "../monitor/sysprops.htm",
	    "../monitor/adm/osinfo.htm" };

    private static String menuValues[] = { "System Information",
	    "Memory Utilization", "System Properties", "OS Information" };

    public SysInfoPanel(String serverId) {
	super(serverId);
    }

    public void doInit() {
	// The base setup runs first and creates the nav strip and the HTML panel in which this bar is
	// shown.
	super.doInit();
	menu = new SimpleComboBox<String>();

	hp = new HorizontalPanel();
	hp.setStyleName("padded-panel");
	hp.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
	hp.setHorizontalAlign(Style.HorizontalAlignment.LEFT);

	Image serverIcon = new Image(Images.ICON_COMPUTER);
	hp.add(serverIcon, WidgetHelper.paddedCell(2));
	// The name is read only once, here, so setServerName must be called before the first show for
	// the name to appear in the bar.
	hp.add(new Label(getServerName()), WidgetHelper.paddedCell(2));

	menu = new SimpleComboBox<String>();
	menu.setForceSelection(true);
	menu.setHideTrigger(false);
	menu.setTriggerAction(ComboBox.TriggerAction.ALL);
	for (String s : menuValues) {
	    menu.add(s);
	}
	// This runs before the listener is added, so choosing the default entry does not trigger a
	// page load; the first entry matches the startup page.
	setDefaultMenuSelection();

	menu.addSelectionChangedListener(new SelectionChangedListener<SimpleComboValue<String>>() {

	    @Override
	    public void selectionChanged(SelectionChangedEvent selectionChangedEvent) {
		int selectedIndex = menu.getSelectedIndex();
		fireNewPage(menuPages[selectedIndex]);
	    }
	});
	hp.add(new Label(">"), WidgetHelper.paddedCell(4));
	hp.add(menu, WidgetHelper.paddedCell(2));
    }

    /**
     * Returns the same hp on every load, so the base class re-adds one bar instead of receiving a
     * new one each time; it is null until doInit runs.
     */
    public LayoutContainer getBreadcrumbsNavBar() {
	return hp;
    }

    public String getStartupUrl() {
	return "../monitor/sysinfo.htm";
    }

    public String getName() {
	return null;
    }

    @Override
    public void doShowPage() {
    }

    @Override
    public void refresh() {
    }

    public String getServerName() {
	return serverName;
    }

    public void setServerName(String serverName) {
	this.serverName = serverName;
    }

    public void setDefaultMenuSelection() {
	menu.setSimpleValue(menuValues[0]);
    }
}
