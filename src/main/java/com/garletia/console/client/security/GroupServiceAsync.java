/*
 * Asynchronous form of the group calls, as returned by GroupService.Util.getInstance(); each
 * result reaches the given callback, and deleteGroup delivers no value.
 */
package com.garletia.console.client.security;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.garletia.console.security.UserGroup;

import java.util.List;

public interface GroupServiceAsync {

    void getGroups(AsyncCallback<List<UserGroup>> callback);

    void getGroup(String id, AsyncCallback<UserGroup> callback);

    void getPermissions(AsyncCallback<List<String>> callback);

    void saveGroup(UserGroup group, AsyncCallback<String> callback);

    void deleteGroup(String id, AsyncCallback<Void> callback);
}
