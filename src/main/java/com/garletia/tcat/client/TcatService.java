/*
 * Declares the synchronous side of an RPC service contract for deployments, servers and their
 * groups, server profiles, environment variables, threads, web application contexts, servlets,
 * filters and logs, on top of the operations inherited from ServerService on Server. Every method
 * here declares RPCException. Several lookups, such as getDeployment and getServerProfile, also
 * declare ItemNotFoundException as a separate checked case. Many operations come as overloads that
 * take either one id or a list of ids. TcatServiceAsync must mirror each method with a trailing
 * AsyncCallback, so any signature change here has to be made there too.
 */
package com.garletia.tcat.client;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.garletia.tcat.Server;
import com.garletia.tcat.WebappStatus;
import com.garletia.tcat.dto.DeploymentSummary;
import com.garletia.tcat.dto.FilterDetails;
import com.garletia.tcat.dto.FilterMapping;
import com.garletia.tcat.dto.FollowedFile;
import com.garletia.tcat.dto.LogDestination;
import com.garletia.tcat.dto.ServerProfile;
import com.garletia.tcat.dto.ServerProfileException;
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
import org.mule.galaxy.ee.common.rpc.ServerService;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.client.ui.BasePropertyMap;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

/**
 * Fixing the type parameter to Server makes the inherited ServerService methods take and return
 * this package's Server type.
 */
public interface TcatService extends ServerService<Server> {

    /**
     * Takes a create flag alongside the Deployment and returns a String. Besides RPCException it
     * declares ItemExistsException, which callers must catch on its own.
     */
    public String saveDeployment(Deployment app, boolean create) throws RPCException, ItemExistsException;

    /**
     * Returns a page of deployments.
     * @param offset
     * @param limit
     * @return
     * @throws RPCException
     */
    public PagingLoadResult<Deployment> getDeployments(int offset, int limit) throws RPCException;

    /**
     * RedundantThrows is not a warning name that javac knows, so the suppression affects only
     * tools that recognise it. ItemNotFoundException stays part of the checked contract.
     */
    @SuppressWarnings({"RedundantThrows"})
    public Deployment getDeployment(String id, boolean includeServers) throws RPCException, ItemNotFoundException;

    /**
     * Has the same contract as getDeployment, including includeServers and ItemNotFoundException,
     * but is keyed by the path argument instead of an id.
     */
    @SuppressWarnings({"RedundantThrows"})
    public Deployment getDeploymentByName(String path, boolean includeServers) throws RPCException, ItemNotFoundException;

    @SuppressWarnings({"RedundantThrows"})
    public DeploymentSummary getDeploymentReport(String deploymentId) throws RPCException, ItemNotFoundException;

    /**
     * Pages like getDeployments with the same offset and limit, narrowed by a query string. The
     * PagingLoadResult carries the page together with its offset and total length.
     */
    public PagingLoadResult<Deployment> searchDeployments(String query, int offset, int limit) throws RPCException;
    
    /**
     * The list forms return void, so a caller cannot learn which of several ids failed. The only
     * failure signal is an RPCException for the whole call.
     */
    public void deploy(List<String> deploymentIds) throws RPCException;
    
    public void undeploy(List<String> deploymentIds) throws RPCException;
    
    public void redeploy(List<String> deploymentIds) throws RPCException;
    
    void deleteDeployments(List<String> deploymentIds) throws RPCException;
    
    /**
     * These are single-id overloads of the list operations above. A String argument and a List
     * argument select different methods at compile time.
     */
    void deploy(String deploymentId) throws RPCException;
    
    void undeploy(String deploymentId) throws RPCException;
    
    void redeploy(String deploymentId) throws RPCException;

    void deleteDeployment(String deploymentId) throws RPCException;

    String rollback(String deploymentId) throws RPCException;

    PagingLoadResult<Server> getServers(String query, int offset, int limit) throws RPCException;

    /**
     * Returns a map from String key to Exception instead of throwing, so one completed call can
     * report a separate failure under each key.
     */
    public Map<String, Exception> unregisterServers(Collection<String> serverIds) throws RPCException;

    /**
     * Both group calls take the same collection of server ids, target group id and rootNode flag,
     * and both declare ItemNotFoundException.
     */
    public void addToGroup(Collection<String> serverIds, String groupId, boolean rootNode) throws ItemNotFoundException, RPCException;

    public void removeFromGroup(Collection<String> serverIds, String groupId, boolean rootNode) throws ItemNotFoundException, RPCException;

    List<ServerProfile> getServerProfiles() throws RPCException;

    ServerProfile getServerProfile(String name) throws RPCException, ItemNotFoundException;

    void deleteServerProfile(String name) throws RPCException;

    void deleteServerProfiles(List<String> names) throws RPCException;

    /**
     * Takes a create flag like saveDeployment, but declares ItemNotFoundException rather than
     * ItemExistsException.
     */
    String saveServerProfile(ServerProfile serverProfile, boolean create) throws ItemNotFoundException, RPCException;

    /**
     * Builds a ServerProfile from a file id and a format string, with ServerProfileException as
     * its own checked failure.
     */
    ServerProfile importServerProfile(String fileId, String format) throws RPCException, ServerProfileException;

    /**
     * Checks whether the server can be restarted remotely.
     * @param serverId
     * @return
     * @throws RPCException
     */
    public boolean isJvmRestartEnabled(String serverId) throws RPCException;
    
    public void restartServer(String serverId) throws RPCException;
    
    public void restartServers(List<String> serverIds) throws RPCException;

    /**
     * Environment variables are keyed by instanceId rather than serverId. Saving passes the whole
     * map together with an environment name.
     */
    Map<String, String> getEnvironmentVariables(String instanceId) throws RPCException;
    
    void saveEnvironmentVariables(String instanceId, Map<String, String> toSet, String environmentName) throws RPCException;
    
    public void setProfileForServers(Collection<String> servers, String profileName) throws RPCException;
    
    public List<SunThread> listThreads(String serverId) throws RPCException;
    
    public ThreadStackResult getThreadStackResult(String serverId, String threadId) throws RPCException;
    
    public void killThread(String serverId, String threadId) throws RPCException;
    
    /**
     * Web application calls address a context by serverId plus contextPath. The List overloads
     * below apply one action to several paths on the same server.
     */
    public List<WebApplication> listWebApplications(String serverId, boolean resolveServlets) throws RPCException;
    
    public WebApplication getWebApplication(String serverId, String contextPath) throws RPCException;
    
    public void reloadContext(String serverId, String contextPath) throws RPCException;
    
    public void reloadContext(String serverId, List<String> contextPaths) throws RPCException;

    void startContext(String serverId, String contextPath) throws RPCException;

    void startContext(String serverId, List<String> contextPaths) throws RPCException;

    void stopContext(String serverId, String contextPath) throws RPCException;

    void stopContext(String serverId, List<String> contextPaths) throws RPCException;

    public List<WebApplicationSession> listWebAppSessions(String serverId, String contextPath, boolean resolveAttributes) throws RPCException;
    
    public List<WebApplicationAttribute> listWebAppContextAttributes(String serverId, String contextPath) throws RPCException;
    
    public void removeContextAttribute(String serverId, String contextPath, String attributeId, String attributeName) throws RPCException;
    
    public RuntimeInformation getRuntimeInformation(String serverId) throws RPCException;

    /**
     * This overload returns a single boolean for the whole list of servers, not one per server.
     */
    public boolean isJvmRestartEnabled(List<String> servers) throws RPCException;

    public List<ServletDetails> listServletDetails(String serverId, String contextPath) throws RPCException;

    public List<ServletMapping> listServletMappings(String serverId, String contextPath) throws RPCException;

    public List<FilterDetails> listFilterDetails(String serverId, String contextPath) throws RPCException;

    public List<FilterMapping> listFilterMappings(String serverId, String contextPath) throws RPCException;

    public List<BasePropertyMap> listSystemProperties(String serverId) throws RPCException;

    List<ThreadPool> getThreadPools(String serverId) throws RPCException;

    /**
     * Returns a PagingLoadResult even though no offset or limit is passed; the only input is the
     * list of server ids.
     */
    PagingLoadResult<WebappStatus> getWebappPortletInfo(List<String> serverIds) throws RPCException;

    void startWebapps(String serverId, List<String> webappIds) throws RPCException;

    void stopWebapps(String serverId, List<String> webappIds) throws RPCException;

    void reloadWebapps(String serverId, List<String> webappIds) throws RPCException;    
    
    List<LogDestination> getLogDestinations(String serverId) throws RPCException;

    /**
     * tailLines is a long, and the named log file comes back as a FollowedFile.
     */
    FollowedFile followLog(String serverId, String logFile, long tailLines) throws RPCException;
}
