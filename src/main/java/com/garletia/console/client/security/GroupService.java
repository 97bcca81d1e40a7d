package com.garletia.console.client.security;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.garletia.console.security.UserGroup;

import java.util.List;

import org.mule.galaxy.web.client.RPCException;

/**
 * Manages the user groups and the permissions they grant.
 */
public interface GroupService extends RemoteService {

    List<UserGroup> getGroups() throws RPCException;

    UserGroup getGroup(String id) throws RPCException;

    /** Every permission a group can grant. */
    List<String> getPermissions() throws RPCException;

    /**
     * Adds the group (when its id is null) or replaces the one with its id.
     * @return the group's id
     */
    String saveGroup(UserGroup group) throws RPCException;

    void deleteGroup(String id) throws RPCException;

    /** The client proxy, made once. */
    class Util {
        /**
         * One proxy is shared by every caller, such as GroupListPanel and ManageGroupsForm.
         */
        private static GroupServiceAsync instance;

        public static GroupServiceAsync getInstance() {
            if (instance == null) {
                // Created on first use only. The entry point is resolved from the module base, one
                // level up into handler.
                instance = (GroupServiceAsync) GWT.create(GroupService.class);
                ((ServiceDefTarget) instance).setServiceEntryPoint(GWT.getModuleBaseURL() + "../handler/group.rpc");
            }
            return instance;
        }
    }
}
