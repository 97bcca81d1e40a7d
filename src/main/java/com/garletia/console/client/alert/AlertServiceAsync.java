/*
 * Asynchronous form of AlertService for the GWT client: each method takes the same arguments plus
 * an AsyncCallback that receives the result, the saved id, or nothing.
 */
package com.garletia.console.client.alert;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.garletia.console.alert.AlertDefinition;

import java.util.List;

public interface AlertServiceAsync {

    void getAlertDefinitions(AsyncCallback<List<AlertDefinition>> callback);

    void getAlertDefinition(String id, AsyncCallback<AlertDefinition> callback);

    void saveAlertDefinition(AlertDefinition alert, AsyncCallback<String> callback);

    void deleteAlertDefinition(String id, AsyncCallback<Void> callback);
}
