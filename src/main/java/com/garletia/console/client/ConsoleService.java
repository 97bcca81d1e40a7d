package com.garletia.console.client;

import com.garletia.console.ApplicationInfo;
import com.google.gwt.user.client.rpc.RemoteService;

import java.util.Map;
import java.util.Set;

import org.mule.galaxy.web.client.RPCException;

/**
 * What the console shell loads at start, at ../handler/console.rpc.
 */
public interface ConsoleService extends RemoteService
{
    /** Key of the global permissions in the result of getPermissions. */
    String GLOBAL = "";

    /**
     * This is one of the console's three start-up calls; if any of them fails, the console does
     * not start.
     */
    ApplicationInfo getApplicationInfo() throws RPCException;

    /**
     * @return the user's permissions: under GLOBAL those granted everywhere, under a server group
     *         id those granted for that group only.
     */
    Map<String, Set<String>> getPermissions() throws RPCException;
}
