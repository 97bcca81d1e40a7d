/*
 * ConsoleGalaxy.initialize calls both methods at start; each answer or failure reaches a Load
 * callback that counts toward starting the shell.
 */
package com.garletia.console.client;

import com.garletia.console.ApplicationInfo;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Map;
import java.util.Set;

/**
 * Async half of ConsoleService.
 */
public interface ConsoleServiceAsync
{
    void getApplicationInfo(AsyncCallback<ApplicationInfo> callback);

    void getPermissions(AsyncCallback<Map<String, Set<String>>> callback);
}
