/*
 * GWT's Constants generator implements this interface. Each method returns the text for its key
 * from a localized properties file of the current locale, or its @DefaultStringValue when no such
 * file has the key. Names ending in Tip describe the tab or one alert type; names ending in _Field
 * describe one editor field.
 */
package com.garletia.console.client.alert;

import com.google.gwt.i18n.client.Constants;

/**
 * Texts of the Alerts tab and its alert type editors.
 */
public interface AlertConstants extends Constants {

    /**
     * The key is the method name, so renaming a method cuts it off from any localized entry under
     * the old name.
     */
    @DefaultStringValue("Define alerts on your servers and web applications.")
    String alerts_TabTip();

    @DefaultStringValue("Alerts when the server stops responding.")
    String alerts_ServerDown_Tip();

    @DefaultStringValue("Alerts when the server responds again after being down.")
    String alerts_ServerUp_Tip();

    /**
     * The number is a percentage of heap in use; for example, 80 alerts once more than 80% of the
     * heap is used.
     */
    @DefaultStringValue("Alerts when the server's used heap memory exceeds the given percentage.")
    String alerts_LowMemory_Tip();

    @DefaultStringValue("Alerts when a JMX attribute of the server compares to the given value.")
    String alerts_JmxAttribute_Tip();

    @DefaultStringValue("Alerts when a line of the server's log file matches the given pattern.")
    String alerts_Log_Tip();

    @DefaultStringValue("Alerts when the given URL does not answer with a success status.")
    String alerts_UrlHealth_Tip();

    /**
     * The unit is milliseconds, so a value of 500 means half a second.
     */
    @DefaultStringValue("Alerts when the average processing time of a web application compares to the given value (milliseconds).")
    String alerts_WebApp_AvgProcessingTime_Tip();

    @DefaultStringValue("Alerts when the average number of requests to a web application compares to the given value.")
    String alerts_WebApp_AvgRequests_Tip();

    @DefaultStringValue("Alerts when the error count of a web application compares to the given value.")
    String alerts_WebApp_ErrorCount_Tip();

    @DefaultStringValue("Alerts when a statistic of a web application compares to the given value.")
    String alerts_WebApp_Statistics_Tip();

    @DefaultStringValue("How the current value is compared with the given value.")
    String alerts_Comparison_Field();

    @DefaultStringValue("The value the alert compares with.")
    String alerts_Threshold_Percentage_Field();

    @DefaultStringValue("The web application to watch, or All.")
    String alerts_Webapps_App_Field();

    @DefaultStringValue("The server to watch.")
    String alerts_Server_Field();

    /**
     * Targets a whole group instead of one server, matching the groupId and serverId pair on
     * AlertDefinition.
     */
    @DefaultStringValue("The server group to watch, instead of a single server.")
    String alerts_ServerGroup_Field();
}
