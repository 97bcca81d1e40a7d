package com.garletia.console.client.server.jmx;

import com.google.gwt.user.client.rpc.RemoteService;

import java.util.List;

import org.mule.galaxy.web.client.RPCException;

/**
 * Reads the MBeans of a managed server's JVM.
 */
public interface JmxService extends RemoteService {

    /**
     * @return the object names of the server's MBeans, sorted.
     */
    List<String> getMBeanNames(String serverId) throws RPCException;

    /**
     * @return the MBean's readable attributes by name; an attribute that cannot be read has its
     *         error as value.
     */
    List<JmxAttribute> getAttributes(String serverId, String objectName) throws RPCException;
}
