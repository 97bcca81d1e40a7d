package org.mule.galaxy.ee.common.rpc;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.RemoteService;

import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.MemoryPool;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

/**
 * GWT RPC operations on managed servers and server groups, generic in the server type. Every
 * method has a twin in ServerServiceAsync.
 */
public interface ServerService<S> extends RemoteService {

    /**
     * Any change here needs the same change in ServerServiceAsync: same name and parameters, plus
     * a trailing AsyncCallback of the return type, boxed for primitives.
     */
    S getServer(String serverId) throws RPCException, ItemNotFoundException;

    /**
     * Servers of a group; "all" or null gives every registered server. A limit of -1 means all.
     */
    PagingLoadResult<S> getServers(String groupId, int offset, int limit) throws RPCException;

    /**
     * Groups come back as a plain list, unpaged, unlike the server lists.
     */
    List<ServerGroup> getServerGroups(boolean includeCounts) throws RPCException;

    /**
     * Servers announced on the network but not registered yet.
     */
    PagingLoadResult<S> getDiscoveredServers(int offset, int limit) throws RPCException;

    /**
     * Registers discovered servers under the given names; the result maps each failed server id to
     * its exception.
     */
    Map<String, Exception> register(Map<String, String> idAndName, List<String> groupIds) throws RPCException;

    /**
     * Registers a server by its agent URL and returns its id. The console passes null as extra.
     */
    String register(String name, String url, String extra) throws RPCException, ItemExistsException;

    /**
     * Boxed Long, matching AsyncCallback<Long> in the async twin.
     */
    Long getTotalServerCount() throws RPCException;

    /**
     * Servers and groups whose name contains the query, at most max of them.
     */
    List<? extends ServerTypeDestination> suggestServers(String query, int max) throws RPCException;

    /**
     * Creates or renames a group and returns its id.
     */
    String saveServerGroup(ServerGroup group) throws RPCException;

    Boolean deleteServerGroup(String groupId) throws RPCException;

    /**
     * Returns nothing; the twin's callback takes Void.
     */
    void saveServer(S server) throws RPCException;

    List<MemoryPool> getMemoryPools(String serverId) throws RPCException;

    /**
     * Both advise calls return nothing, so success only says the call returned without an
     * exception.
     */
    void adviseGarbageCollection(String serverId) throws RPCException;

    void adviseFinalization(String serverId) throws RPCException;
}
