/*
 * Lays out the dashboard as a two-column table and keeps a flat list of every shown portlet beside
 * the columns; show, editPortlet and removePortlet update both together. showPage loads the
 * definitions from the dashboard service once, builds each through the portlet factory, drops
 * those it can't build or the user may not see, and starts the refresh timer; hidePage stops it.
 * Adding and editing go through configure, which either continues at once or waits for valid
 * settings. The view changes only in the service callbacks.
 */
package com.garletia.console.client.dashboard;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.garletia.console.client.dashboard.portlet.AbstractDashboardPortlet;
import com.garletia.console.client.dashboard.portlet.BaseDashboardPortletFactory;
import com.garletia.console.client.dashboard.portlet.GlobalDashboardPortlet;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Label;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.web.client.ui.panel.Showable;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * The user's portlets in two columns, kept by the dashboard service. The menu column offers the
 * portlet types to add; a portlet with settings asks for them first. While shown, the portlets
 * refresh every 30 seconds.
 */
public class DashboardPanel extends LayoutContainer implements Showable {

    /**
     * Delay between refreshes of all portlets while the page is shown.
     */
    private static final int REFRESH_MILLIS = 30000;

    private final AbstractDashboardMenuPanel menuPanel;
    private final DashboardServiceAsync dashboardService;
    private final BaseDashboardPortletFactory portletFactory;
    private final List<PortletDefinitionType> menuTypes;
    /**
     * Filled by show, which always picks the column holding fewer portlets.
     */
    private final LayoutContainer[] columns = {new LayoutContainer(), new LayoutContainer()};
    /**
     * Every portlet placed in a column; the timer refreshes these, and editPortlet swaps entries
     * in place, so the list must match the columns' contents.
     */
    private final List<AbstractDashboardPortlet> portlets = new ArrayList<AbstractDashboardPortlet>();
    /**
     * Set on the first showPage, so the add menu and the service load happen only once.
     */
    private boolean loaded;

    /**
     * Refreshes each listed portlet in turn; a portlet not yet rendered ignores the call.
     */
    private final Timer refreshTimer = new Timer() {
        public void run() {
            for (AbstractDashboardPortlet portlet : portlets) {
                portlet.refresh();
            }
        }
    };

    public DashboardPanel(AbstractDashboardMenuPanel menuPanel, DashboardServiceAsync dashboardService,
                          BaseDashboardPortletFactory portletFactory, List<PortletDefinitionType> menuTypes) {
        this.menuPanel = menuPanel;
        this.dashboardService = dashboardService;
        this.portletFactory = portletFactory;
        this.menuTypes = menuTypes;
        setId("DASHBOARD_PANEL_ID");
        TableLayout layout = new TableLayout(2);
        layout.setWidth("100%");
        setLayout(layout);
        // Each column gets a top-aligned half-width cell, so the two columns sit side by side.
        for (LayoutContainer column : columns) {
            TableData half = new TableData();
            half.setWidth("50%");
            half.setVerticalAlign(Style.VerticalAlignment.TOP);
            half.setPadding(4);
            add(column, half);
        }
    }

    /**
     * Loads the portlets on the first show and refreshes them on later ones.
     */
    public void showPage(List<String> params) {
        // loaded is set before the call returns, so a second show during loading neither adds the
        // menu again nor fetches twice; it only refreshes the portlets shown so far.
        if (!loaded) {
            loaded = true;
            menuPanel.addMenuItem(createAddMenu());
            dashboardService.getPortlets(new AbstractCallback<List<PortletDefinition>>(menuPanel) {
                @Override
                public void onCallSuccess(List<PortletDefinition> definitions) {
                    // Definitions the factory can't render, or that need a permission the user
                    // lacks, are skipped silently here, unlike in addPortlet, which reports them.
                    for (PortletDefinition definition : definitions) {
                        AbstractDashboardPortlet portlet = portletFactory.createRenderer(definition);
                        if (portlet != null && isPermitted(portlet)) {
                            show(portlet);
                        }
                    }
                }
            });
        } else {
            // Running the task directly refreshes at once, because the repeating schedule below
            // fires only after its first 30 seconds.
            refreshTimer.run();
        }
        refreshTimer.scheduleRepeating(REFRESH_MILLIS);
    }

    public void hidePage() {
        // Stops the refresh cycle while the dashboard is hidden; the next showPage starts it
        // again.
        refreshTimer.cancel();
    }

    private ContentPanel createAddMenu() {
        ContentPanel menu = new ContentPanel();
        menu.setId("DASHBOARD_ADD_MENU_ID");
        menu.setHeading("Add to Dashboard");
        menu.setBodyStyle("padding: 4px");
        // Adds one clickable label per menu type, in list order; the final loop variable lets each
        // handler add its own type.
        for (final PortletDefinitionType type : menuTypes) {
            Label link = new Label(type.getName());
            link.setStyleName("link");
            link.getElement().setId("DASHBOARD_ADD_" + type.getId());
            link.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event) {
                    addPortlet(type);
                }
            });
            menu.add(link);
        }
        return menu;
    }

    /**
     * Asks for the settings of a new portlet of the type, if it has any, then adds it.
     */
    public void addPortlet(PortletDefinitionType type) {
        menuPanel.clearErrorMessage();
        // The portlet made here serves only to check that the type can be shown and is permitted,
        // and to ask for its settings. The portlet finally shown is built again from the
        // definition the service returns.
        final PortletDefinition definition = portletFactory.createPortletDefinition(type);
        AbstractDashboardPortlet portlet = portletFactory.createRenderer(definition);
        if (portlet == null) {
            menuPanel.setMessage("Portlets of type " + type.getName() + " cannot be shown.");
            return;
        }
        if (!isPermitted(portlet)) {
            menuPanel.setMessage("You are not allowed to view the " + type.getName() + " portlet.");
            return;
        }
        // configure runs the Command only after settings are saved, so nothing is stored when the
        // window is cancelled.
        configure(portlet, "Add " + type.getName(), new Command() {
            public void execute() {
                dashboardService.addPortlet(definition, new AbstractCallback<PortletDefinition>(menuPanel) {
                    @Override
                    public void onCallSuccess(PortletDefinition saved) {
                        // Rendered from the stored definition, so the shown portlet carries the id
                        // that removePortlet later sends to the service.
                        show(portletFactory.createRenderer(saved));
                    }
                });
            }
        });
    }

    /**
     * Asks for new settings of the portlet and shows it with them.
     */
    public void editPortlet(final AbstractDashboardPortlet portlet) {
        // configure writes the new settings into this same definition object, so the Command sends
        // the changed values.
        final PortletDefinition definition = portlet.getPortletDefinition();
        configure(portlet, "Edit " + portlet.getPortletDefinitionType().getName(), new Command() {
            public void execute() {
                dashboardService.updatePortlet(definition, new AbstractCallback<Void>(menuPanel) {
                    @Override
                    public void onCallSuccess(Void result) {
                        // A new renderer replaces the old portlet, because a portlet builds its
                        // panel only once, at render time. setDashboardPanel is called before it
                        // is rendered so that it gets its toolbar.
                        AbstractDashboardPortlet changed = portletFactory.createRenderer(definition);
                        changed.setDashboardPanel(DashboardPanel.this);
                        for (LayoutContainer column : columns) {
                            // The new portlet takes the old one's exact place; for example, the
                            // second portlet in the right column stays the second there.
                            int index = column.indexOf(portlet);
                            if (index >= 0) {
                                column.remove(portlet);
                                column.insert(changed, index);
                                column.layout(true);
                            }
                        }
                        // Replacing at the same index keeps the refresh list matching the columns.
                        portlets.set(portlets.indexOf(portlet), changed);
                    }
                });
            }
        });
    }

    /**
     * Asks whether to remove the portlet and removes it.
     */
    public void removePortlet(final AbstractDashboardPortlet portlet) {
        // Nothing changes until the user confirms and the service call succeeds; only then is the
        // portlet dropped from the list and from its column.
        final String name = portlet.getPortletDefinitionType().getName();
        MessageBox.confirm("Confirm", "Remove the " + name + " portlet from the dashboard?", new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent event) {
                // Only the confirm box's yes button goes on; any other way of closing it leaves
                // the portlet in place.
                if ("yes".equals(event.getButtonClicked().getItemId())) {
                    dashboardService.removePortlet(portlet.getPortletDefinition().getId(),
                                                   new AbstractCallback<Void>(menuPanel) {
                        @Override
                        public void onCallSuccess(Void result) {
                            portlets.remove(portlet);
                            for (LayoutContainer column : columns) {
                                column.remove(portlet);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs onSave at once for a portlet without settings; else shows its settings in a window and
     * runs onSave once they are valid and written into its definition.
     */
    private void configure(final AbstractDashboardPortlet portlet, String heading, final Command onSave) {
        // A portlet without settings skips the window, so adding calls the service at once and
        // editing resends the unchanged definition.
        if (!portlet.hasConfiguration()) {
            onSave.execute();
            return;
        }
        final Window window = new Window();
        window.setId("PORTLET_CONFIG_WINDOW_ID");
        window.setHeading(heading);
        // Modal, so the dashboard can't be used until the window is saved or cancelled.
        window.setModal(true);
        window.setWidth(420);
        window.setAutoHeight(true);
        FormPanel form = new FormPanel();
        form.setHeaderVisible(false);
        form.setBorders(false);
        form.setBodyBorder(false);
        // The portlet adds its own fields to the form, and the same portlet later validates and
        // saves them.
        portlet.renderConfiguration(form);
        window.add(form);
        Button save = new Button("Save", new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                // Invalid settings keep the window open and call nothing; only valid ones are
                // written into the definition and passed on to onSave.
                if (portlet.validateConfiguration()) {
                    portlet.saveConfiguration();
                    window.hide();
                    onSave.execute();
                }
            }
        });
        save.setId("PORTLET_CONFIG_SAVE_ID");
        Button cancel = new Button("Cancel", new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                // Cancel only hides the window, so onSave never runs and nothing is stored.
                window.hide();
            }
        });
        cancel.setId("PORTLET_CONFIG_CANCEL_ID");
        window.addButton(save);
        window.addButton(cancel);
        window.show();
    }

    private boolean isPermitted(AbstractDashboardPortlet portlet) {
        // Only global portlets need a permission; a portlet of any other kind is always allowed.
        return !(portlet instanceof GlobalDashboardPortlet)
               || menuPanel.getGalaxy().hasPermission(((GlobalDashboardPortlet) portlet).getRequiredPermission());
    }

    /**
     * Shows the portlet at the end of the shorter column.
     */
    private void show(AbstractDashboardPortlet portlet) {
        portlet.setDashboardPanel(this);
        portlets.add(portlet);
        // Ties go to the left column: with counts 2 and 2 the portlet goes left, and with 3 and 2
        // it goes right.
        LayoutContainer column = columns[0].getItemCount() <= columns[1].getItemCount() ? columns[0] : columns[1];
        column.add(portlet);
        // A column that is not yet rendered lays out its children when it renders; a rendered one
        // needs a forced layout to show the new child.
        if (column.isRendered()) {
            column.layout(true);
        }
    }
}
