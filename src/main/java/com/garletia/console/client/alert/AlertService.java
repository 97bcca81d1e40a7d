package com.garletia.console.client.alert;

import com.google.gwt.user.client.rpc.RemoteService;
import com.garletia.console.alert.AlertDefinition;

import java.util.List;

import org.mule.galaxy.web.client.RPCException;

/**
 * Stores the alert definitions.
 */
public interface AlertService extends RemoteService {

    /**
     * The list page calls this again on every showing.
     */
    List<AlertDefinition> getAlertDefinitions() throws RPCException;

    /**
     * The id is the one that follows "alerts/" in the page token.
     */
    AlertDefinition getAlertDefinition(String id) throws RPCException;

    /**
     * Adds the alert (when its id is null) or replaces the one with its id.
     * @return the alert's id
     */
    String saveAlertDefinition(AlertDefinition alert) throws RPCException;

    void deleteAlertDefinition(String id) throws RPCException;
}
