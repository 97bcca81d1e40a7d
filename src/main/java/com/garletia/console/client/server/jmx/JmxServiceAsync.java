/*
 * Asynchronous form of the MBean calls; JMXBrowsePanel makes its proxy with GWT.create and binds
 * it to the jmx handler.
 */
package com.garletia.console.client.server.jmx;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

/**
 * Client-side twin of JmxService.
 */
public interface JmxServiceAsync {

    void getMBeanNames(String serverId, AsyncCallback<List<String>> callback);

    void getAttributes(String serverId, String objectName, AsyncCallback<List<JmxAttribute>> callback);
}
