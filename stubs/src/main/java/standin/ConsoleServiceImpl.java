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

import com.garletia.console.ApplicationInfo;
import com.garletia.console.client.ConsoleService;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

public class ConsoleServiceImpl extends RemoteServiceServlet implements ConsoleService {

    @Override
    public ApplicationInfo getApplicationInfo() {
        return new ApplicationInfo("Tcat Server", System.getProperty("standin.version", "1.0"),
                Integer.getInteger("standin.inactivityMinutes", 30));
    }

    /** The user's groups grant their permissions globally, so no server group adds any. */
    @Override
    public Map<String, Set<String>> getPermissions() {
        Map<String, Set<String>> permissions = new HashMap<>();
        permissions.put(GLOBAL, new HashSet<>(GroupServiceImpl.userPermissions()));
        return permissions;
    }
}
