/*
 * Builds the server field of a chart's settings form and writes the chosen server id into the
 * ChartDefinition's configuration map, which this class shares with whoever created the
 * definition. renderConfigurationPanel must run first, because validate and saveConfiguration both
 * use the combo box it creates. The server list is requested from ServerServiceAsync and arrives
 * later, so the choices and the preselection of a previously saved server appear only once the
 * callback runs. Subclasses call configureMetric to turn the METRIC_PATTERN entry into the METRIC
 * entry.
 */
package org.mule.galaxy.ee.common.charts.config;

import com.extjs.gxt.ui.client.data.BaseModelData;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Map;

import org.mule.galaxy.ee.common.dto.AbstractServer;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.rpc.ServerServiceAsync;

/**
 * Settings every chart has: the server it charts. With aggregate support the chart may also
 * cover all servers (an empty server id). The chosen server goes into the configuration under
 * SERVER_ID.
 */
public class BaseChartTypeConfigRenderer implements ConfigurableChartRenderer {

    /**
     * For the "All Servers" choice this key holds the empty string.
     */
    public static final String SERVER_ID = "server.id";

    /** The chart type's metric pattern, put in the configuration when the chart is created. */
    public static final String METRIC_PATTERN = "metric.pattern";

    /** The metric plotted: the pattern with its placeholders filled by configureMetric. */
    public static final String METRIC = "metric";

    private final ServerServiceAsync serverService;
    private final ChartDefinition chartDefinition;
    private final boolean enableAggregateSupport;
    /**
     * Null until renderConfigurationPanel runs; each call of that method replaces it with a new
     * combo box.
     */
    private ComboBox<ModelData> serverCombo;

    public BaseChartTypeConfigRenderer(ServerServiceAsync serverService, ChartDefinition chartDefinition) {
        this(serverService, chartDefinition, false);
    }

    /**
     * With enableAggregateSupport set, the form also offers "All Servers", whose id is the empty
     * string.
     */
    public BaseChartTypeConfigRenderer(ServerServiceAsync serverService, ChartDefinition chartDefinition,
                                       boolean enableAggregateSupport) {
        this.serverService = serverService;
        this.chartDefinition = chartDefinition;
        this.enableAggregateSupport = enableAggregateSupport;
    }

    /**
     * Adds the server field; its choices arrive with the server list.
     */
    @SuppressWarnings("unchecked")
    public void renderConfigurationPanel(LayoutContainer panel) {
        final ListStore<ModelData> servers = new ListStore<ModelData>();
        serverCombo = new ComboBox<ModelData>();
        serverCombo.setId("CHART_CONFIG_SERVER_ID");
        serverCombo.setFieldLabel("Server");
        serverCombo.setDisplayField("name");
        serverCombo.setStore(servers);
        serverCombo.setTriggerAction(ComboBox.TriggerAction.ALL);
        serverCombo.setEditable(false);
        serverCombo.setAllowBlank(false);
        // This choice is added before the request is sent, so it stays ahead of the servers that
        // onSuccess appends.
        if (enableAggregateSupport) {
            servers.add(choice("", "All Servers"));
        }
        // The combo box is added to the panel at once and stays empty until this callback fills
        // it.
        serverService.getServers("all", 0, -1, new AsyncCallback<PagingLoadResult<AbstractServer>>() {
            public void onSuccess(PagingLoadResult<AbstractServer> result) {
                // The saved id is read when the reply arrives; for a new chart it is null, nothing
                // matches and no value is preset.
                String selected = getChartDefinition().getConfiguration().get(SERVER_ID);
                for (AbstractServer server : result.getData()) {
                    servers.add(choice(server.getId(), server.getName()));
                }
                // Every model is checked, including "All Servers", so a saved "" selects it again;
                // if several ids match, the last one wins.
                for (ModelData model : servers.getModels()) {
                    if (model.get("id").equals(selected)) {
                        serverCombo.setValue(model);
                    }
                }
            }

            // The combo box shows the load error as its invalid message.
            public void onFailure(Throwable caught) {
                serverCombo.forceInvalid("The servers could not be loaded: " + caught.getMessage());
            }
        });
        panel.add(serverCombo);
    }

    public boolean validate() {
        return serverCombo.validate();
    }

    public void saveConfiguration() {
        // Call this only after validate has passed, since it reads the id of the selected model;
        // "All Servers" stores "".
        getChartDefinition().getConfiguration().put(SERVER_ID, (String) serverCombo.getValue().get("id"));
    }

    public ChartDefinition getChartDefinition() {
        return chartDefinition;
    }

    /**
     * Sets the metric to the chart type's pattern with "{i}" replaced by args[i].
     */
    protected void configureMetric(String[] args) {
        // Example: pattern "a.{0}.{1}" with args {"x", null} gives "a.x."; a placeholder with no
        // matching arg stays as it is, and without a pattern METRIC keeps its old value.
        Map<String, String> config = getChartDefinition().getConfiguration();
        String metric = config.get(METRIC_PATTERN);
        if (metric == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            metric = metric.replace("{" + i + "}", args[i] == null ? "" : args[i]);
        }
        config.put(METRIC, metric);
    }

    /**
     * The combo box shows "name" as its display field, and "id" is the value that is saved and
     * compared.
     */
    private static ModelData choice(String id, String name) {
        BaseModelData model = new BaseModelData();
        model.set("id", id);
        model.set("name", name);
        return model;
    }
}
