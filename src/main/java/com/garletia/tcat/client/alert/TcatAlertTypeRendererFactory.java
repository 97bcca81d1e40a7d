/*
 * Maps an alert type id to the renderer that edits that kind of alert, and reports which alert
 * types exist. createRenderer compares the id against six console types and three webapp statistic
 * types, building each renderer from the alert, the alert module and the menu panel. The webapp
 * statistic types also get the async service and a statistic attribute name. getType and getTypes
 * delegate to the tcat AlertDefinitionTypes registry, not the console one used for the first six
 * checks.
 */
package com.garletia.tcat.client.alert;

import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.alert.AlertMenuPanel;
import com.garletia.console.client.alert.AlertModule;
import com.garletia.console.client.alert.AlertTypeRendererFactory;
import com.garletia.console.client.alert.renderer.AbstractAlertTypeRenderer;
import com.garletia.console.client.alert.renderer.AlertDefinitionTypes;
import com.garletia.console.client.alert.renderer.JMXAttributeAlertTypeRenderer;
import com.garletia.console.client.alert.renderer.LogAlertTypeRenderer;
import com.garletia.console.client.alert.renderer.LowMemoryAlertTypeRenderer;
import com.garletia.console.client.alert.renderer.ServerDownAlertTypeRenderer;
import com.garletia.console.client.alert.renderer.ServerUpAlertTypeRenderer;
import com.garletia.console.client.alert.renderer.UrlHealthAlertTypeRenderer;
import com.garletia.tcat.client.TcatServiceAsync;

import java.util.Collection;

/**
 * The module is handed to every renderer built here; the service only reaches the webapp statistic
 * renderers.
 */
public class TcatAlertTypeRendererFactory implements AlertTypeRendererFactory {

    private AlertModule alertModule;
    private TcatServiceAsync tcatService;

    public TcatAlertTypeRendererFactory(TcatServiceAsync tcatService, AlertModule alertModule) {
        this.tcatService = tcatService;
        this.alertModule = alertModule;
    }

    @Override
    public AbstractAlertTypeRenderer createRenderer(String type, AlertDefinition alert, AlertMenuPanel menuPanel) {
        if (type.equals(AlertDefinitionTypes.SERVER_DOWN.getId())) {
            return new ServerDownAlertTypeRenderer(alert, alertModule, menuPanel);
        }
        if (type.equals(AlertDefinitionTypes.SERVER_UP.getId())) {
            return new ServerUpAlertTypeRenderer(alert, alertModule, menuPanel);
        }
        if (type.equals(AlertDefinitionTypes.LOW_MEMORY.getId())) {
            return new LowMemoryAlertTypeRenderer(alert, alertModule, menuPanel);
        }
        if (type.equals(AlertDefinitionTypes.JMX_ATTRIBUTE.getId())) {
            return new JMXAttributeAlertTypeRenderer(alert, alertModule, menuPanel);
        }
        if (type.equals(AlertDefinitionTypes.LOG.getId())) {
            return new LogAlertTypeRenderer(alert, alertModule, menuPanel);
        }
        if (type.equals(AlertDefinitionTypes.URL_HEALTH.getId())) {
            return new UrlHealthAlertTypeRenderer(alert, alertModule, menuPanel);
        }

        // All three webapp types share one renderer class; the type constant picks its help text,
        // and the attribute string is saved with the alert as its "webapp.attribute" property.
        if (type.equals(com.garletia.tcat.AlertDefinitionTypes.WEBAPP_AVERAGE_PROCESSING_TIME.getId())) {
            return new WebappStatisticAlertTypeRenderer(alert, com.garletia.tcat.AlertDefinitionTypes.WEBAPP_AVERAGE_PROCESSING_TIME, "averageProcessingTimeThisInterval", alertModule, tcatService, menuPanel);
        }

        if (type.equals(com.garletia.tcat.AlertDefinitionTypes.WEBAPP_ERROR_COUNT.getId())) {
            return new WebappStatisticAlertTypeRenderer(alert, com.garletia.tcat.AlertDefinitionTypes.WEBAPP_ERROR_COUNT, "errorCountThisInterval", alertModule, tcatService, menuPanel);
        }
        if (type.equals(com.garletia.tcat.AlertDefinitionTypes.WEBAPP_AVERAGE_REQUESTS.getId())) {
            return new WebappStatisticAlertTypeRenderer(alert, com.garletia.tcat.AlertDefinitionTypes.WEBAPP_AVERAGE_REQUESTS, "averageRequestsThisInterval", alertModule, tcatService, menuPanel);
        }
        return null;
    }

    @Override
    public AlertDefinitionType getType(String typeId) {
        return com.garletia.tcat.AlertDefinitionTypes.getType(typeId) ;
    }

    @Override
    public Collection<AlertDefinitionType> getTypes() {
        return com.garletia.tcat.AlertDefinitionTypes.getTypes();
    }
}
