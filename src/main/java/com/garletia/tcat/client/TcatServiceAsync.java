/*
 * Declares the GWT RPC asynchronous counterpart of TcatService. Each of its methods appears here
 * returning void, with an AsyncCallback as the last parameter. The result, or any thrown
 * exception, is delivered later to that callback's onSuccess or onFailure. Declaration order
 * differs from TcatService, but names, parameter types and overloads must match one for one. Where
 * the synchronous method returns a value, the callback is typed with it, with primitives boxed.
 * Void methods take a raw AsyncCallback or AsyncCallback<Void>.
 */
package com.garletia.tcat.client;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.garletia.tcat.Server;
import com.garletia.tcat.WebappStatus;
import com.garletia.tcat.dto.DeploymentSummary;
import com.garletia.tcat.dto.FilterDetails;
import com.garletia.tcat.dto.FilterMapping;
import com.garletia.tcat.dto.FollowedFile;
import com.garletia.tcat.dto.LogDestination;
import com.garletia.tcat.dto.ServerProfile;
import com.garletia.tcat.dto.ServletDetails;
import com.garletia.tcat.dto.ServletMapping;
import com.garletia.tcat.dto.ThreadPool;
import com.garletia.tcat.dto.WebApplication;
import com.garletia.tcat.dto.WebApplicationAttribute;
import com.garletia.tcat.dto.WebApplicationSession;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.RuntimeInformation;
import org.mule.galaxy.ee.common.dto.SunThread;
import org.mule.galaxy.ee.common.dto.ThreadStackResult;
import org.mule.galaxy.ee.common.rpc.ServerServiceAsync;
import org.mule.galaxy.web.client.ui.BasePropertyMap;

/**
 * Extends ServerServiceAsync on Server to match TcatService's ServerService<Server>, so the
 * inherited calls pair up as well.
 */
public interface TcatServiceAsync extends ServerServiceAsync<Server> {

    void getServerProfiles(AsyncCallback<List<ServerProfile>> asyncCallback);

    void getServerProfile(String name, AsyncCallback<ServerProfile> asyncCallback);

    void saveServerProfile(ServerProfile serverProfile, boolean create, AsyncCallback<String> asyncCallback);

    /**
     * This raw callback and the AsyncCallback<Void> on the next method both receive no value on
     * success. The raw type only skips generic checks at compile time.
     */
    void deleteServerProfile(String name, AsyncCallback asyncCallback);
    
    void deleteServerProfiles(List<String> names, AsyncCallback<Void> callback);

    /**
     * A ServerProfileException thrown by the synchronous import reaches the caller as the
     * Throwable passed to onFailure. The handler must test its type to tell it from an
     * RPCException.
     */
    void importServerProfile(String fileId, String format, AsyncCallback<ServerProfile> asyncCallback);

    /**
     * An ItemExistsException from the save also arrives in onFailure. On success, the String that
     * saveDeployment returns is passed to onSuccess.
     */
    void saveDeployment(Deployment app, boolean create, AsyncCallback<String> asyncCallback);

    void getDeployments(int offset, int limit, AsyncCallback<PagingLoadResult<Deployment>> callback);

    /**
     * An ItemNotFoundException from the synchronous lookup is delivered to onFailure, because a
     * void async method cannot throw it to the caller.
     */
    @SuppressWarnings({"RedundantThrows"})
    void getDeployment(String id, boolean includeServers, AsyncCallback<Deployment> callback);

    void getDeploymentByName(String path, boolean includeServers, AsyncCallback<Deployment> callback);

    void getDeploymentReport(String deploymentId, AsyncCallback<DeploymentSummary> callback);

    void searchDeployments(String query, int offset, int limit, AsyncCallback<PagingLoadResult<Deployment>> callback);

    void getServers(String query, int offset, int limit, AsyncCallback<PagingLoadResult<Server>> callback);

    /**
     * The per-key Exception map is a normal result and arrives in onSuccess; only a failure of the
     * whole call goes to onFailure.
     */
    void unregisterServers(Collection<String> serverIds, AsyncCallback<Map<String, Exception>> callback);

    void addToGroup(Collection<String> serverIds, String groupId, boolean rootNode, AsyncCallback callback);

    void removeFromGroup(Collection<String> serverIds, String groupId, boolean rootNode, AsyncCallback callback);

    /**
     * These void operations take raw callbacks whose onSuccess gets no useful result, so
     * completion is the only signal.
     */
    void deploy(List<String> deploymentIds, AsyncCallback callback);
    
    void undeploy(List<String> deploymentIds, AsyncCallback callback);
    
    void redeploy(List<String> deploymentIds, AsyncCallback callback);

    void deleteDeployments(List<String> deploymentIds, AsyncCallback callback);

    void deploy(String deploymentId, AsyncCallback callback);

    void undeploy(String deploymentId, AsyncCallback callback);

    void redeploy(String deploymentId, AsyncCallback callback);

    /**
     * rollback is the only deployment action that types its callback, with the String its
     * synchronous form returns.
     */
    void rollback(String deploymentId, AsyncCallback<String> callback);

    void deleteDeployment(String deploymentId, AsyncCallback callback);

    void isJvmRestartEnabled(String serverId, AsyncCallback<Boolean> asyncCallback);

    /**
     * For example, the boolean returned by either synchronous isJvmRestartEnabled overload arrives
     * here boxed as a Boolean in onSuccess.
     */
    void isJvmRestartEnabled(List<String> serverIds, AsyncCallback<Boolean> asyncCallback);

    void restartServer(String serverId, AsyncCallback asyncCallback);

    void restartServers(List<String> serverIds, AsyncCallback asyncCallback);

    void getEnvironmentVariables(String instanceId, AsyncCallback<Map<String, String>> asyncCallback);

    /**
     * Types its callback with Void, unlike most other void operations in this interface.
     */
    void saveEnvironmentVariables(String instanceId, Map<String, String> toSet, String environmentName, AsyncCallback<Void> asyncCallback);
    
    void setProfileForServers(Collection<String> serverIds, String profileName, AsyncCallback<Void> asyncCallback);

    void listThreads(String serverId, AsyncCallback<List<SunThread>> asyncCallback);

    void getThreadStackResult(String serverId, String threadId, AsyncCallback<ThreadStackResult> asyncCallback);

    /**
     * Addresses the thread by serverId and threadId like getThreadStackResult, with a raw callback
     * for the void result.
     */
    void killThread(String serverId, String threadId, AsyncCallback asyncCallback);

    void listWebApplications(String serverId, boolean resolveServlets, AsyncCallback<List<WebApplication>> asyncCallback);
    
    void getWebApplication(String serverId, String contextPath, AsyncCallback<WebApplication> asyncCallback);
    
    void reloadContext(String serverId, String contextPath, AsyncCallback asyncCallback);

    /**
     * The List overloads of reloadContext, startContext and stopContext share names with the
     * single-path forms, and the argument type picks the method.
     */
    void reloadContext(String serverId, List<String> contextPaths, AsyncCallback asyncCallback);

    void startContext(String serverId, String contextPath, AsyncCallback asyncCallback);

    void startContext(String serverId, List<String> contextPaths, AsyncCallback asyncCallback);

    void stopContext(String serverId, String contextPath, AsyncCallback asyncCallback);

    void stopContext(String serverId, List<String> contextPaths, AsyncCallback asyncCallback);

    void listWebAppSessions(String serverId, String contextPath, boolean resolveAttributes, AsyncCallback<List<WebApplicationSession>> asyncCallback);
    
    void listWebAppContextAttributes(String serverId, String contextPath, AsyncCallback<List<WebApplicationAttribute>> asyncCallback);
    
    /**
     * Names the attribute by both attributeId and attributeName, and the callback receives no
     * result.
     */
    void removeContextAttribute(String serverId, String contextPath, String attributeId, String attributeName, AsyncCallback asyncCallback);
    
    void listServletDetails(String serverId, String contextPath, AsyncCallback<List<ServletDetails>> asyncCallback);
    
    void getRuntimeInformation(String serverId, AsyncCallback<RuntimeInformation> asyncCallback);

    void listServletMappings(String serverId, String contextPath, AsyncCallback<List<ServletMapping>> asyncCallback);

    void listFilterDetails(String serverId, String contextPath, AsyncCallback<List<FilterDetails>> asyncCallback);

    void listFilterMappings(String serverId, String contextPath, AsyncCallback<List<FilterMapping>> asyncCallback);

    void listSystemProperties(String serverId, AsyncCallback<List<BasePropertyMap>> asyncCallback);

    void getThreadPools(String serverId, AsyncCallback<List<ThreadPool>> asyncCallback);

    /**
     * The result arrives as a PagingLoadResult of WebappStatus even though the request carries
     * only server ids.
     */
    void getWebappPortletInfo(List<String> serverIds, AsyncCallback<PagingLoadResult<WebappStatus>> asyncCallback);

    void startWebapps(String serverId, List<String> webappIds, AsyncCallback asyncCallback);

    void stopWebapps(String serverId, List<String> webappIds, AsyncCallback asyncCallback);

    void reloadWebapps(String serverId, List<String> webappIds, AsyncCallback asyncCallback);

    void getLogDestinations(String serverId, AsyncCallback<List<LogDestination>> asyncCallback);

    /**
     * The tail line count is a long, and the FollowedFile result comes to onSuccess.
     */
    void followLog(String serverId, String logFile, long tailLines, AsyncCallback<FollowedFile> asyncCallback);
}
