/*
 * Adds two server overview portlet identifiers to the inherited ClientId constants; each value
 * equals its field name.
 */
package com.garletia.tcat.client.ui;

import org.mule.galaxy.ee.web.client.ui.ClientId;

public final class TCatClientId extends ClientId {
    public static final String SERVER_OVERVIEW_PORTLET_LABEL_TOMCAT_ID = "SERVER_OVERVIEW_PORTLET_LABEL_TOMCAT_ID";
    public static final String SERVER_OVERVIEW_PORTLET_TOMCAT_ID = "SERVER_OVERVIEW_PORTLET_TOMCAT_ID";
}
