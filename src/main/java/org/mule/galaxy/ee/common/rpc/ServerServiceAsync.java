/*
 * Asynchronous counterpart of ServerService for GWT RPC. Each method takes its twin's arguments
 * plus an AsyncCallback typed with the twin's return type, or Void where the twin returns nothing.
 * Calls return at once, and the result or thrown exception arrives later through the callback's
 * onSuccess or onFailure.
 */
package org.mule.galaxy.ee.common.rpc;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.MemoryPool;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;

/**
 * Client-side twin of ServerService.
 */
public interface ServerServiceAsync<S> {

    void getServer(String serverId, AsyncCallback<S> callback);

    void getServers(String groupId, int offset, int limit, AsyncCallback<PagingLoadResult<S>> callback);

    void getServerGroups(boolean includeCounts, AsyncCallback<List<ServerGroup>> callback);

    void getDiscoveredServers(int offset, int limit, AsyncCallback<PagingLoadResult<S>> callback);

    /**
     * This overloads the three-argument register below; the two differ in callback type, a map of
     * failures here against the new server's id there.
     */
    void register(Map<String, String> idAndName, List<String> groupIds, AsyncCallback<Map<String, Exception>> callback);

    void register(String name, String url, String extra, AsyncCallback<String> callback);

    void getTotalServerCount(AsyncCallback<Long> callback);

    void suggestServers(String query, int max, AsyncCallback<List<? extends ServerTypeDestination>> callback);

    void saveServerGroup(ServerGroup group, AsyncCallback<String> callback);

    void deleteServerGroup(String groupId, AsyncCallback<Boolean> callback);

    void saveServer(S server, AsyncCallback<Void> callback);

    void getMemoryPools(String serverId, AsyncCallback<List<MemoryPool>> callback);

    void adviseGarbageCollection(String serverId, AsyncCallback<Void> callback);

    void adviseFinalization(String serverId, AsyncCallback<Void> callback);
}
