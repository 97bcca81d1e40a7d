/*
 * Adds a server-group setting to a dashboard portlet and stores it as the definition's server
 * group ids. renderConfiguration builds the group combo with an All Servers choice whose id is
 * empty, then adds the groups when the server service answers. validateConfiguration and
 * saveConfiguration both read that combo, so renderConfiguration must have run first. Saving
 * writes a list of at most one id, and the list is empty for all servers.
 */
package com.garletia.console.client.dashboard.portlet;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.garletia.console.client.AbstractConsoleModule;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.console.portlet.PortletDefinitionType;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * A portlet about the servers of server groups: its setting is the server group, kept in the
 * definition's server group ids (none for all servers).
 */
public abstract class AbstractGroupSupportDashboardPortlet extends AbstractDashboardPortlet {

    /** The portlet's grid, made by the subclass. */
    protected BasicGrid<BeanModel> grid;

    /**
     * Created in renderConfiguration; until then it is null, and validating or saving would fail.
     */
    private ComboBox<ModelData> groupCombo;

    public AbstractGroupSupportDashboardPortlet(AbstractConsoleModule consoleModule,
                                                PortletDefinition portletDefinition,
                                                PortletDefinitionType portletDefinitionType) {
        super(consoleModule, portletDefinition, portletDefinitionType);
    }

    public AbstractGroupSupportDashboardPortlet(AbstractConsoleModule consoleModule,
                                                PortletDefinition portletDefinition,
                                                PortletDefinitionType portletDefinitionType, String serverId) {
        super(consoleModule, portletDefinition, portletDefinitionType, serverId);
    }

    /**
     * @return the ids of the portlet's server groups; empty for all servers.
     */
    public static List<String> getServerGroupIds(PortletDefinition portletDefinition) {
        List<String> ids = portletDefinition.getServerGroupIds();
        // A definition with no list yet reads as all servers, the same as one with an empty list.
        return ids == null ? new ArrayList<String>() : ids;
    }

    @Override
    public boolean hasConfiguration() {
        return true;
    }

    @Override
    public void renderConfiguration(LayoutContainer form) {
        List<String> ids = getServerGroupIds(getPortletDefinition());
        // Only the first stored id is preselected: with ids ["g1", "g2"] the combo shows g1, and a
        // later save keeps only the chosen one. An empty list selects "", the All Servers choice.
        final String selected = ids.isEmpty() ? "" : ids.get(0);
        groupCombo = createComboBox("Server Group", "PORTLET_CONFIG_GROUP_ID");
        addChoice(groupCombo, "", "All Servers", selected);
        // The groups arrive after the combo is already on the form, so its choices grow after the
        // form is shown.
        getConsoleModule().getServerService().getServerGroups(false, new AbstractCallback<List<ServerGroup>>(this) {
            @Override
            public void onCallSuccess(List<ServerGroup> groups) {
                for (ServerGroup group : groups) {
                    addChoice(groupCombo, group.getId(), group.getName(), selected);
                }
            }
        });
        form.add(groupCombo);
    }

    @Override
    public boolean validateConfiguration() {
        return groupCombo.validate();
    }

    @Override
    public void saveConfiguration() {
        String id = groupCombo.getValue().get("id");
        List<String> ids = new ArrayList<String>();
        // The empty id of All Servers saves an empty list rather than a list holding "".
        if (id.length() > 0) {
            ids.add(id);
        }
        getPortletDefinition().setServerGroupIds(ids);
    }
}
