/*
 * Adds a server combo and, when groups are allowed, a group combo to the form. Their choices load
 * asynchronously from the module's server service, and the alert's stored ids are preselected.
 * Each list has the module's null entry placed first. validate and populateDTO treat a null
 * entry's empty id as "nothing chosen". render creates serverCombo, so it must run before
 * validate, getSelectedServer or populateDTO.
 */
package com.garletia.console.client.alert.renderer;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.dto.AbstractServer;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.rpc.ServerServiceAsync;
import org.mule.galaxy.web.client.ui.field.BasicComboBox;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * Editor of an alert that watches a server, or a server group unless groups are disallowed. The
 * server combo offers the module's "no server" entry first; choosing a server calls
 * onServerSelection.
 */
public abstract class AbstractServerAlertTypeRenderer extends AbstractAlertTypeRenderer {
    /**
     * False by default, so the group combo appears unless a subclass turns groups off.
     */
    private boolean disallowGroups;
    private ComboBox<BeanModel> serverCombo;
    /**
     * Stays null when groups are disallowed; getSelectedGroup allows for that.
     */
    private ComboBox<BeanModel> groupCombo;

    public AbstractServerAlertTypeRenderer(AlertDefinition alert, AlertModule alertModule, AlertMenuPanel menuPanel) {
        super(alert, alertModule, menuPanel);
    }

    /**
     * render reads this flag once, so a subclass must call this before render to have any effect.
     */
    protected void setDisallowGroups(boolean disallowGroups) {
        this.disallowGroups = disallowGroups;
    }

    /**
     * @return the chosen server; the module's null server (id "") when none is chosen
     */
    protected AbstractServer getSelectedServer() {
        // The combo has no value until the asynchronous server list arrives, so an early call
        // returns the null server.
        BeanModel model = serverCombo.getValue();
        return model != null ? (AbstractServer) model.getBean() : alertModule.getNullServer();
    }

    /**
     * Called whenever the chosen server changes, including when the stored one is first selected.
     */
    protected void onServerSelection() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void render(LayoutContainer panel) {
        super.render(panel);
        serverCombo = createCombo("ALERT_SERVER_ID", "Server", alertModule.getAlertConstants().alerts_Server_Field());
        serverCombo.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {
            @Override
            public void selectionChanged(SelectionChangedEvent<BeanModel> se) {
                onServerSelection();
            }
        });
        panel.add(serverCombo);
        ((ServerServiceAsync) alertModule.getServerService()).getServers("all", 0, -1,
                new AbstractCallback<PagingLoadResult<AbstractServer>>(menuPanel) {
            public void onCallSuccess(PagingLoadResult<AbstractServer> result) {
                List<AbstractServer> servers = new ArrayList<AbstractServer>();
                // Putting the null server first guarantees the list is never empty and that index
                // 0 is the fallback fill uses.
                servers.add(alertModule.getNullServer());
                servers.addAll(result.getData());
                // The application's server class picks the BeanModel factory, so its beans wrap
                // into models whose "name" property the combo displays.
                fill(serverCombo, BeanModelLookup.get().getFactory(alertModule.getServerClass()).createModel(servers),
                     alert.getServerId());
            }
        });

        // Both the group combo and its server request are skipped when groups are disallowed.
        if (!disallowGroups) {
            groupCombo = createCombo("ALERT_SERVER_GROUP_ID", "Server Group", alertModule.getAlertConstants().alerts_ServerGroup_Field());
            panel.add(groupCombo);
            ((ServerServiceAsync) alertModule.getServerService()).getServerGroups(false,
                    new AbstractCallback<List<ServerGroup>>(menuPanel) {
                public void onCallSuccess(List<ServerGroup> result) {
                    List<ServerGroup> groups = new ArrayList<ServerGroup>();
                    groups.add(alertModule.getNullServerGroup());
                    groups.addAll(result);
                    fill(groupCombo, BeanModelLookup.get().getFactory(ServerGroup.class).createModel(groups),
                         alert.getGroupId());
                }
            });
        }
    }

    private ComboBox<BeanModel> createCombo(String id, String label, String toolTip) {
        ComboBox<BeanModel> combo = new BasicComboBox<BeanModel>();
        combo.setId(id);
        combo.setFieldLabel(label);
        combo.setToolTip(toolTip);
        // Each entry shows its bean's "name" property. The store starts empty until fill runs.
        combo.setDisplayField("name");
        combo.setStore(new ListStore<BeanModel>());
        return combo;
    }

    /** Fills the combo and selects the entry with the given id, else the first ("None") one. */
    private void fill(ComboBox<BeanModel> combo, List<BeanModel> models, String selectedId) {
        // Removing first makes a refill replace the entries instead of appending to them.
        combo.getStore().removeAll();
        combo.getStore().add(models);
        BeanModel selected = combo.getStore().findModel("id", selectedId);
        // When no entry carries the stored id, for example a server that is no longer offered, the
        // prepended null entry at index 0 is chosen.
        combo.setValue(selected != null ? selected : models.get(0));
    }

    /**
     * Requires a server, or a server group when groups are allowed.
     */
    @Override
    public boolean validate() {
        boolean ok = super.validate();
        // This check fails when both choices have empty ids, that is, both are the null entries.
        // Choosing either a server or a group passes it. The message always goes on the server
        // combo.
        if (getSelectedServer().getId().length() == 0 && getSelectedGroup().getId().length() == 0) {
            serverCombo.markInvalid(disallowGroups ? "Please select a server." : "Please select a server or a server group.");
            ok = false;
        }
        return ok;
    }

    private ServerGroup getSelectedGroup() {
        // With groups disallowed, groupCombo is null and the null group stands in.
        BeanModel model = groupCombo != null ? groupCombo.getValue() : null;
        return model != null ? (ServerGroup) model.getBean() : alertModule.getNullServerGroup();
    }

    @Override
    public void populateDTO() {
        super.populateDTO();
        AbstractServer server = getSelectedServer();
        // Null entries become null ids and names on the alert instead of their empty ids.
        // AlertListPanel relies on a null server name to fall back to the group or destination
        // label.
        boolean noServer = server.getId().length() == 0;
        alert.setServerId(noServer ? null : server.getId());
        alert.setServerName(noServer ? null : server.getName());
        ServerGroup group = getSelectedGroup();
        boolean noGroup = group.getId().length() == 0;
        alert.setGroupId(noGroup ? null : group.getId());
        alert.setGroupName(noGroup ? null : group.getName());
    }
}
