/*
 * Stand-in, not the product: stands in for the server side of the console shell (ConsoleService):
 * the application info and the signed-in user's permissions. Settings (system properties):
 * standin.inactivityMinutes (default 30), standin.version (default 1.0).
 */
package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.garletia.console.ApplicationInfo;
import com.garletia.console.client.ConsoleService;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

public class ConsoleServiceImpl extends RemoteServiceServlet implements ConsoleService {

    /** Permissions granted for one server group only, by its id: none unless a test grants some. */
    public static final Map<String, Set<String>> SERVER_GROUP_PERMISSIONS = new ConcurrentHashMap<>();

    @Override
    public ApplicationInfo getApplicationInfo() {
        return new ApplicationInfo("Tcat Server", System.getProperty("standin.version", "1.0"),
                Integer.getInteger("standin.inactivityMinutes", 30));
    }

    /** The user's groups grant their permissions globally; SERVER_GROUP_PERMISSIONS adds those of server groups. */
    @Override
    public Map<String, Set<String>> getPermissions() {
        Map<String, Set<String>> permissions = new HashMap<>();
        permissions.put(GLOBAL, new HashSet<>(GroupServiceImpl.userPermissions()));
        permissions.putAll(SERVER_GROUP_PERMISSIONS);
        return permissions;
    }
}
