/*
 * Builds and reads the form for an alert on one web application statistic of a chosen server.
 * render creates an application combo, a comparison combo and a threshold field, prefilled from
 * the alert's properties. Selecting a server calls populateContexts, which fetches that server's
 * applications asynchronously and fills the application combo, preselecting the one the alert
 * names. populateDTO writes the form back into the alert's properties. render must run before
 * validate, populateContexts or populateDTO, because the fields and store they use are only
 * created there.
 */
package com.garletia.tcat.client.alert;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboValue;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;
import com.garletia.console.client.alert.renderer.AbstractServerAlertTypeRenderer;
import com.garletia.tcat.AlertDefinitionTypes;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.dto.WebApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.web.client.ui.field.BasicComboBox;
import org.mule.galaxy.web.client.ui.field.RequiredTextField;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class WebappStatisticAlertTypeRenderer extends AbstractServerAlertTypeRenderer {
    /**
     * These three strings are the only choices offered and are stored verbatim under
     * "comparison.type".
     */
    private static final String EQUALS = "=";
    private static final String LESS_THAN = "<";
    private static final String GREATER_THAN = ">";

    /**
     * The combo, its store and the bean factory are created in renderApplicationComboBox and then
     * shared with the async callback in populateContexts.
     */
    private ComboBox<BeanModel> appCombo;
    private ListStore<BeanModel> appStore;
    private BeanModelFactory appFactory;
    private TextField<String> objThreshold;
    private SimpleComboBox<String> comparison;
    private TcatServiceAsync tcatService;
    /**
     * Statistic name chosen by the factory; written unchanged to "webapp.attribute" in
     * populateDTO.
     */
    private final String attribute;
    /**
     * Returned as this renderer's alert type and used to choose the help text.
     */
    private final AlertDefinitionType type;

    public WebappStatisticAlertTypeRenderer(AlertDefinition alert, AlertDefinitionType type, String attribute, AlertModule alertModule, TcatServiceAsync tcatService, AlertMenuPanel menuPanel) {
        super(alert, alertModule, menuPanel);

        this.type = type;
        this.attribute = attribute;
        this.tcatService = tcatService;


        setDisallowGroups(true);
    }

    @Override
    public AlertDefinitionType defineAlertType() {
        return type;
    }

    @Override
    public String getHelpText() {
        // Compares with the tcat type constants; any other type falls through to the general
        // statistics tip.
        if (AlertDefinitionTypes.WEBAPP_AVERAGE_PROCESSING_TIME.equals(type))
        {
            return alertModule.getAlertConstants().alerts_WebApp_AvgProcessingTime_Tip();
        } else if (AlertDefinitionTypes.WEBAPP_AVERAGE_REQUESTS.equals(type))
        {
            return alertModule.getAlertConstants().alerts_WebApp_AvgRequests_Tip();
        } else if (AlertDefinitionTypes.WEBAPP_ERROR_COUNT.equals(type))
        {
            return alertModule.getAlertConstants().alerts_WebApp_ErrorCount_Tip();
        } else
        {
            return alertModule.getAlertConstants().alerts_WebApp_Statistics_Tip();
        }
    }

    @Override
    public boolean validate() {
        // Uses &= rather than && so every field is validated and shows its own error even after an
        // earlier one fails.
        boolean ok = super.validate();
        ok &= appCombo.validate();
        ok &= objThreshold.validate();
        ok &= comparison.validate();
        return ok;
    }

    @Override
    public void render(LayoutContainer panel) {
        super.render(panel);

        // With no properties an empty local map stands in, so every prefill below reads null; the
        // map is not attached to the alert here, only in populateDTO.
        Map<String, String> props = alert.getProperties();
        if (null == props) {
            props = new HashMap<String, String>();
        }
        // The application combo starts empty and is filled later when a server is selected.
        panel.add(renderApplicationComboBox());
        ListStore<SimpleComboValue<String>> store = new ListStore<SimpleComboValue<String>>();
        store.setMonitorChanges(true);
        comparison = new SimpleComboBox<String>();
        comparison.setToolTip(this.alertModule.getAlertConstants().alerts_Comparison_Field());
        comparison.setStore(store);
        comparison.setTriggerAction(ComboBox.TriggerAction.ALL);
        comparison.setForceSelection(true);
        comparison.setAllowBlank(false);
        comparison.setEditable(false);
        comparison.setFieldLabel("Comparison");
        comparison.add(GREATER_THAN);
        comparison.add(LESS_THAN);
        comparison.add(EQUALS);
        // Restores the saved comparison from the alert's "comparison.type" property.
        comparison.setSimpleValue(props.get("comparison.type"));
        panel.add(comparison);

        objThreshold = new RequiredTextField();
        objThreshold.setToolTip(alertModule.getAlertConstants().alerts_Threshold_Percentage_Field());
        objThreshold.setFieldLabel("Value");
        // The threshold is kept under the "jmx.threshold" key, the same key populateDTO writes.
        objThreshold.setValue(props.get("jmx.threshold"));
        panel.add(objThreshold);

    }


    private ComboBox renderApplicationComboBox() {
        appFactory = BeanModelLookup.get().getFactory(WebApplication.class);
        appStore = new ListStore<BeanModel>();
        appStore.setMonitorChanges(true);
        appCombo = new BasicComboBox();

        appCombo.setToolTip(alertModule.getAlertConstants().alerts_Webapps_App_Field());
        appCombo.setFieldLabel("Application");
        appCombo.setAllowBlank(false);
        // Shows the "nameAndContext" property that populateContexts sets on each model, not a
        // field of the bean itself.
        appCombo.setDisplayField("nameAndContext");
        appCombo.setStore(appStore);
        return appCombo;
    }

    @Override
    protected void onServerSelection() {
        // The fetch is skipped when the selected server id is empty, but base-class handling still
        // runs afterwards.
        if (!getSelectedServer().getId().equals("")) {
            populateContexts();
        }
        super.onServerSelection();
    }

    public void populateContexts() {
        // Clears at once so the previous server's applications are not shown while the request is
        // pending.
        appStore.removeAll();
        // Captured when the request is sent so the callback can tell whether the selection has
        // changed since.
        final String serverId = getSelectedServer().getId();
        tcatService.listWebApplications(serverId, false,
                new AbstractCallback<List<WebApplication>>(menuPanel) {
            @Override
            public void onCallSuccess(List<WebApplication> webapps) {
                // Only the reply for the server selected now fills the list, and it replaces
                // whatever an earlier reply added.
                if (!serverId.equals(getSelectedServer().getId())) {
                    return;
                }
                appStore.removeAll();
                // Tracks whether any listed application matched the alert's saved host, context
                // and engine.
                boolean selected = false;
                // we add a null value in which means "All"
                WebApplication anyApp = new WebApplication();
                anyApp.setName("All");
                anyApp.setContext("*");
                BeanModel nullModel = appFactory.createModel(anyApp);
                nullModel.set("nameAndContext", "All");
                // Inserted at index 0 so "All" always heads the list, ahead of the applications
                // added below.
                appStore.insert(nullModel, 0);

                for (WebApplication s : webapps) {
                    BeanModel bm = appFactory.createModel(s);
                    String engine = s.getEngine();
                    // Label is the context plus the name in brackets, e.g. context "/shop" and
                    // name "Shop" give "/shop (Shop)"; a null or empty name leaves just "/shop".
                    String nameAndContext = s.getContext();
                    if (s.getName() != null && s.getName().length() > 0) {
                        nameAndContext = nameAndContext + " (" + s.getName() + ")";
                    }
                    bm.set("nameAndContext", nameAndContext);
                    appStore.add(bm);

                    if (alert != null && alert.getProperties() != null) {
                        String selectedHost = alert.getProperties().get("webapp.host");
                        String selectedContext = alert.getProperties().get("webapp.context");
                        String selectedEngine = alert.getProperties().get("webapp.engine");
                        // Matching is null-safe per field; if several applications match, each
                        // setValue overrides the last, so the last match in the list stays
                        // selected.
                        if (objEquals(selectedHost, s.getHost()) &&
                            objEquals(selectedContext, s.getContext()) &&
                            objEquals(selectedEngine, engine)) {

                            appCombo.setValue(bm);
                            selected = true;
                        }
                    }
                }
                // With no match, including a new alert without properties, the "All" entry is
                // selected.
                if (!selected) {
                    appCombo.setValue(nullModel);
                }
            }
        });
    }

    /**
     * Null-safe equality: two nulls are equal, one null is not, otherwise equals decides; e.g. a
     * missing "webapp.host" property matches an application whose host is null.
     */
    public static boolean objEquals(Object object1, Object object2){
        if (object1 == object2)
          return true;
        else if (object1 == null || object2 == null)
          return false;
        else
          return object1.equals(object2);
    }

    @Override
    public void populateDTO() {
        super.populateDTO();

        // Creates and attaches the map when missing so the values below are stored on the alert
        // itself.
        Map<String,String> props = alert.getProperties();
        if (props == null) {
            props = new HashMap<String, String>();
            alert.setProperties(props);
        }

        // Takes the raw text as typed, without conversion.
        props.put("jmx.threshold", objThreshold.getRawValue());
        props.put("comparison.type", comparison.getSimpleValue());

        // validate() requires an application, so the combo value is set here.
        WebApplication webapp = appCombo.getValue().getBean();
        // Choosing "All" stores context "*" together with whatever host and engine that
        // placeholder object holds.
        props.put("webapp.context", webapp.getContext());
        props.put("webapp.host", webapp.getHost());
        props.put("webapp.engine", webapp.getEngine());
        props.put("webapp.attribute", attribute);
    }
}
