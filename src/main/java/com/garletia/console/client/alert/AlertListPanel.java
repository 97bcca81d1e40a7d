/*
 * Builds a toolbar and a grid over one shared ListStore, then refills that store from the alert
 * service each time the page is shown. The "New" button and clicks on the name column both
 * navigate by pushing GWT History tokens, not by calling the form directly. showPage clears the
 * store and re-adds the rows when the call succeeds. toModel flattens each AlertDefinition into
 * the id, name, typeName and target keys that the column ids read.
 */
package com.garletia.console.client.alert;

import com.extjs.gxt.ui.client.data.BaseModelData;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.FlowPanel;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractShowable;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * Page `alerts`: the alert definitions in a grid, reloaded on every showing; a name opens the
 * alert's form and "New" an empty one.
 */
public class AlertListPanel extends AbstractShowable {
    private final AlertModule alertModule;
    private final AlertMenuPanel menuPanel;
    /**
     * Created once and shared by the grid and the showPage callback, so reloading swaps rows in
     * place inside the same store the grid already displays.
     */
    private final ListStore<ModelData> store = new ListStore<ModelData>();

    public AlertListPanel(AlertModule alertModule, AlertMenuPanel menuPanel) {
        this.alertModule = alertModule;
        this.menuPanel = menuPanel;

        ContentPanel contentPanel = new FullContentPanel();
        contentPanel.setHeading("Alert Definitions");

        ToolbarButtonBar toolbar = new ToolbarButtonBar();
        // FillToolItem takes up the free width, so the New button sits at the right edge of the
        // toolbar.
        toolbar.add(new FillToolItem());
        ToolbarButton newButton = new ToolbarButton("New");
        newButton.setId("ALERTS_BUTTON_NEW_ID");
        newButton.addSelectionListener(new SelectionListener<ToolbarButtonEvent>() {
            @Override
            public void componentSelected(ToolbarButtonEvent ce) {
                History.newItem("alerts/new");
            }
        });
        toolbar.add(newButton);
        contentPanel.add(toolbar);

        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
        // Each column id must equal a key that toModel sets, because the grid reads cell values
        // from the model by that id.
        ColumnConfig name = new ColumnConfig("name", "Name", 250);
        name.setRenderer(new FauxLinkRenderer());
        columns.add(name);
        columns.add(new ColumnConfig("typeName", "Type", 250));
        columns.add(new ColumnConfig("target", "Server", 250));

        BasicGrid<ModelData> grid = new BasicGrid<ModelData>(store, new ColumnModel(columns));
        grid.setId("ALERTS_GRID_ID");
        // The Server column stretches to use whatever width the two fixed 250-pixel columns leave.
        grid.setAutoExpandColumn("target");
        grid.addListener(Events.CellClick, new Listener<GridEvent<ModelData>>() {
            public void handleEvent(GridEvent<ModelData> ge) {
                // Only column 0, the name drawn as a link, navigates. The row index reads the
                // store, which holds the rows in grid order. For example, clicking the name in a
                // row whose id is "a7" pushes "alerts/a7".
                if (ge.getColIndex() == 0) {
                    History.newItem("alerts/" + store.getAt(ge.getRowIndex()).get("id"));
                }
            }
        });
        contentPanel.add(grid);

        FlowPanel panel = new FlowPanel();
        panel.add(contentPanel);
        initWidget(panel);
    }

    @Override
    public void showPage(List<String> params) {
        super.showPage(params);
        // The list is requested again on every showing so that changes saved in the form appear.
        // menuPanel is handed to the callback as the error panel.
        alertModule.getAlertService().getAlertDefinitions(new AbstractCallback<List<AlertDefinition>>(menuPanel) {
            public void onCallSuccess(List<AlertDefinition> alerts) {
                // Clearing first keeps repeated showings from duplicating rows.
                store.removeAll();
                for (AlertDefinition alert : alerts) {
                    store.add(toModel(alert));
                }
            }
        });
    }

    private ModelData toModel(AlertDefinition alert) {
        ModelData model = new BaseModelData();
        model.set("id", alert.getId());
        model.set("name", alert.getName());
        AlertDefinitionType type = alertModule.getAlertTypeRendererFactory().getType(alert.getType());
        // A type the factory does not know falls back to its raw id. For example, an unknown type
        // "CUSTOM" shows as "CUSTOM" in the Type column.
        model.set("typeName", type != null ? type.getName() : alert.getType());
        String target = alert.getServerName();
        // Target precedence is server name, then group name with a suffix (group "Prod" becomes
        // "Prod (group)"), then the name of the module's null server type destination.
        if (target == null) {
            target = alert.getGroupName() != null ? alert.getGroupName() + " (group)"
                : alertModule.getNullServerTypeDestination().getName();
        }
        model.set("target", target);
        return model;
    }
}
