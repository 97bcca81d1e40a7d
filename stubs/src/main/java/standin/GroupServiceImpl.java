/*
 * Stand-in, not the product: keeps the console's user groups in memory in place of the product's
 * user and group store. The console has a single user, a member of every group, so its permissions
 * are those of all groups together. It starts with "Administrators", granting every permission.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.garletia.console.client.security.GroupService;
import com.garletia.console.security.UserGroup;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import org.mule.galaxy.web.client.RPCException;

public class GroupServiceImpl extends RemoteServiceServlet implements GroupService {
    /** Every permission the console tests. */
    private static final List<String> PERMISSIONS = Arrays.asList(
        "DEPLOYMENT_DELETE", "DEPLOYMENT_DEPLOY", "DEPLOYMENT_MODIFY", "DEPLOYMENT_READ",
        "MANAGE_GROUPS", "MANAGE_SERVER_GROUPS", "MANAGE_SERVER_PROFILES", "READ_ITEM",
        "SERVER_FILES_VIEW", "SERVER_MODIFY", "SERVER_REGISTER", "SERVER_RESTART", "SERVER_SESSION_VIEW",
        "SERVER_THREADS_KILL", "SERVER_THREADS_VIEW", "SERVER_UNREGISTER", "SERVER_VIEW",
        "SERVER_WEBAPP_RELOAD", "SERVER_WEBAPP_START", "SERVER_WEBAPP_STOP", "VIEW_ALERTS");

    private static final Map<String, UserGroup> groups = new LinkedHashMap<>();
    private static int nextId = 1;

    static {
        UserGroup administrators = new UserGroup();
        administrators.setId(String.valueOf(nextId++));
        administrators.setName("Administrators");
        administrators.setPermissions(new ArrayList<>(PERMISSIONS));
        groups.put(administrators.getId(), administrators);
    }

    /** The permissions the console user gets from its groups. */
    public static Set<String> userPermissions() {
        synchronized (groups) {
            Set<String> permissions = new TreeSet<>();
            for (UserGroup group : groups.values()) {
                permissions.addAll(group.getPermissions());
            }
            return permissions;
        }
    }

    @Override
    public List<UserGroup> getGroups() {
        synchronized (groups) {
            return new ArrayList<>(groups.values());
        }
    }

    @Override
    public UserGroup getGroup(String id) throws RPCException {
        synchronized (groups) {
            UserGroup group = groups.get(id);
            if (group == null) {
                throw new RPCException("The specified group does not exist.");
            }
            return group;
        }
    }

    @Override
    public List<String> getPermissions() {
        return new ArrayList<>(PERMISSIONS);
    }

    /** Names are required and unique regardless of case. */
    @Override
    public String saveGroup(UserGroup group) throws RPCException {
        String name = group.getName() == null ? "" : group.getName().trim();
        if (name.isEmpty()) {
            throw new RPCException("Group name is required");
        }
        synchronized (groups) {
            if (group.getId() != null && !groups.containsKey(group.getId())) {
                throw new RPCException("The specified group does not exist.");
            }
            for (UserGroup other : groups.values()) {
                if (!other.getId().equals(group.getId()) && other.getName().equalsIgnoreCase(name)) {
                    throw new RPCException("There is already a group named " + other.getName());
                }
            }
            if (group.getId() == null) {
                group.setId(String.valueOf(nextId++));
            }
            group.setName(name);
            groups.put(group.getId(), group);
            return group.getId();
        }
    }

    @Override
    public void deleteGroup(String id) {
        synchronized (groups) {
            groups.remove(id);
        }
    }
}
