/*
 * Builds the MBean browser in onRender and fills it over RPC. loadNames turns the server's object
 * names into a two-level tree: one node per domain, with the part after the first colon as the
 * child. Selecting a child runs loadAttributes, which fills the grid with that MBean's attributes
 * and remembers its name, so Refresh rebuilds the tree and reloads that MBean. The panel passes
 * itself to each AbstractCallback as its ErrorPanel, and each successful load clears the message
 * area above the tree.
 */
package com.garletia.console.client.server.jmx;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseModelData;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.TreePanelEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.TreeStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.extjs.gxt.ui.client.widget.treepanel.TreePanel;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.rpc.ServerServiceAsync;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.Showable;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * The Jmx tab of a server: its MBeans by domain on the left (a domain opens on click), the
 * attributes of the chosen MBean on the right. The MBeans are read on the first show and on
 * Refresh, through the JMX service at ../handler/jmx.rpc.
 */
public class JMXBrowsePanel extends LayoutContainer implements Showable, ErrorPanel {

    private final String serverId;
    private final JmxServiceAsync jmxService;
    /**
     * Domain nodes are roots and MBean nodes their children; every node has "name" for display and
     * "objectName", which is null on domain nodes.
     */
    private final TreeStore<ModelData> mbeans = new TreeStore<ModelData>();
    private final ListStore<BeanModel> attributes = new ListStore<BeanModel>();
    private final FlowPanel messages = new FlowPanel();
    private final ContentPanel attributePanel = new ContentPanel();
    private TreePanel<ModelData> tree;
    /**
     * Object name of the MBean whose attributes last loaded; it stays null until the first
     * successful load.
     */
    private String objectName;
    /**
     * Set before the first load, so later showPage calls fetch nothing; after that only Refresh
     * reloads.
     */
    private boolean loaded;

    /**
     * @param service the server service of the console, which has no JMX calls; the panel uses
     *                the JMX service.
     */
    public JMXBrowsePanel(ServerServiceAsync<?> service, String serverId) {
        this.serverId = serverId;
        // Each panel makes its own JMX proxy and binds it to the jmx handler relative to the
        // module base URL.
        jmxService = (JmxServiceAsync) GWT.create(JmxService.class);
        ((ServiceDefTarget) jmxService).setServiceEntryPoint(GWT.getModuleBaseURL() + "../handler/jmx.rpc");
        setId("JMX_BROWSE_PANEL_ID");
    }

    @Override
    protected void onRender(Element parent, int index) {
        super.onRender(parent, index);
        ToolbarButtonBar toolbar = new ToolbarButtonBar();
        toolbar.add(new ToolbarButton("Refresh", new SelectionListener<ToolbarButtonEvent>() {
            public void componentSelected(ToolbarButtonEvent event) {
                loadNames();
            }
        }));
        add(toolbar);
        add(messages);

        tree = new TreePanel<ModelData>(mbeans) {
            @Override
            protected void onDoubleClick(TreePanelEvent event) {
                // a click already opens or closes a domain
            }
        };
        tree.setId("JMX_MBEAN_TREE_ID");
        tree.setDisplayProperty("name");
        tree.getSelectionModel().addSelectionChangedListener(new SelectionChangedListener<ModelData>() {
            public void selectionChanged(SelectionChangedEvent<ModelData> event) {
                ModelData selected = event.getSelectedItem();
                if (selected == null) {
                    return;
                }
                // Domain nodes carry no object name, so selecting one toggles it open or shut
                // instead of loading attributes.
                String name = selected.get("objectName");
                if (name == null) {
                    tree.setExpanded(selected, !tree.isExpanded(selected));
                } else {
                    loadAttributes(name);
                }
            }
        });
        ContentPanel treePanel = new ContentPanel();
        treePanel.setHeading("MBeans");
        treePanel.setSize(320, 450);
        treePanel.setScrollMode(Style.Scroll.AUTO);
        treePanel.add(tree);

        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
        columns.add(new ColumnConfig("name", "Attribute", 180));
        columns.add(new ColumnConfig("type", "Type", 140));
        columns.add(new ColumnConfig("value", "Value", 250));
        BasicGrid<BeanModel> grid = new BasicGrid<BeanModel>(attributes, new ColumnModel(columns));
        grid.setId("JMX_ATTRIBUTE_GRID_ID");
        grid.setAutoExpandColumn("value");
        attributePanel.setHeading("Attributes");
        attributePanel.add(grid);

        TableLayout layout = new TableLayout(2);
        layout.setWidth("100%");
        layout.setCellVerticalAlign(Style.VerticalAlignment.TOP);
        layout.setCellSpacing(4);
        LayoutContainer table = new LayoutContainer(layout);
        // Two cells in one row: the tree in a fixed 330px cell, and the attribute panel taking the
        // rest of the width.
        table.add(treePanel, new TableData("330px", "auto"));
        table.add(attributePanel, new TableData("100%", "auto"));
        add(table);
    }

    public void showPage(List<String> params) {
        if (!loaded) {
            loaded = true;
            loadNames();
        }
    }

    public void hidePage() {
    }

    private void loadNames() {
        jmxService.getMBeanNames(serverId, new AbstractCallback<List<String>>(this) {
            @Override
            public void onCallSuccess(List<String> names) {
                clearErrorMessage();
                // Removes every node first, so a Refresh does not add a second copy of each
                // domain.
                mbeans.removeAll();
                // The map only finds an existing domain node; the tree lists domains in the order
                // they first appear in names. For "java.lang:type=Memory" the domain node is
                // "java.lang" and the child is "type=Memory".
                Map<String, ModelData> domains = new HashMap<String, ModelData>();
                for (String name : names) {
                    int colon = name.indexOf(':');
                    String domain = name.substring(0, colon);
                    if (!domains.containsKey(domain)) {
                        domains.put(domain, node(domain, null));
                        // Passing false adds the node alone; its children are added one by one
                        // below.
                        mbeans.add(domains.get(domain), false);
                    }
                    mbeans.add(domains.get(domain), node(name.substring(colon + 1), name), false);
                }
                // After a Refresh the remembered MBean's attributes are reloaded; its tree node is
                // new, so the tree selection itself is not restored.
                if (objectName != null) {
                    loadAttributes(objectName);
                }
            }
        });
    }

    private void loadAttributes(final String name) {
        jmxService.getAttributes(serverId, name, new AbstractCallback<List<JmxAttribute>>(this) {
            @Override
            public void onCallSuccess(List<JmxAttribute> result) {
                clearErrorMessage();
                // Set only on success, so a failed call keeps the previous MBean for Refresh.
                objectName = name;
                attributePanel.setHeading(name);
                attributes.removeAll();
                // The factory wraps each JmxAttribute as a BeanModel, so the grid columns name,
                // type and value read its getters.
                attributes.add(BeanModelLookup.get().getFactory(JmxAttribute.class).createModel(result));
            }
        });
    }

    private static ModelData node(String name, String objectName) {
        BaseModelData node = new BaseModelData();
        node.set("name", name);
        node.set("objectName", objectName);
        return node;
    }

    /**
     * Replaces any messages already shown with this one.
     */
    public void setMessage(String message) {
        clearErrorMessage();
        addMessage(message);
    }

    public void addMessage(String message) {
        Label label = new Label(message);
        label.setStyleName("error-panel");
        messages.add(label);
    }

    public void clearErrorMessage() {
        messages.clear();
    }
}
