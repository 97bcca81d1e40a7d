/*
 * Shared AlertDefinitionType constants, each pairing the id stored in an alert's type with its
 * display name. A renderer returns one from defineAlertType, and populateDTO copies its id into
 * the alert.
 */
package com.garletia.console.client.alert.renderer;

import com.garletia.console.alert.AlertDefinitionType;

/**
 * The alert types every console offers.
 */
public class AlertDefinitionTypes {
    public static final AlertDefinitionType SERVER_DOWN = new AlertDefinitionType("SERVER_DOWN", "Server Down");
    public static final AlertDefinitionType SERVER_UP = new AlertDefinitionType("SERVER_UP", "Server Up");
    public static final AlertDefinitionType LOW_MEMORY = new AlertDefinitionType("LOW_MEMORY", "Low Memory");
    public static final AlertDefinitionType JMX_ATTRIBUTE = new AlertDefinitionType("JMX_ATTRIBUTE", "JMX Attribute");
    public static final AlertDefinitionType LOG = new AlertDefinitionType("LOG", "Log Entry");
    public static final AlertDefinitionType URL_HEALTH = new AlertDefinitionType("URL_HEALTH", "URL Health");
}
