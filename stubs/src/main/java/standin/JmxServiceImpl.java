/*
 * Stand-in, not the product: the console's JMX service (../handler/jmx.rpc). The real one reads the MBeans
 * of a managed server's JVM through its agent; this one reads the stand-in's own platform MBean server
 * for every registered server.
 */
package standin;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import com.garletia.console.client.server.jmx.JmxAttribute;
import com.garletia.console.client.server.jmx.JmxService;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import org.mule.galaxy.web.client.RPCException;

public class JmxServiceImpl extends RemoteServiceServlet implements JmxService {

    private static final MBeanServer MBEANS = ManagementFactory.getPlatformMBeanServer();

    public List<String> getMBeanNames(String serverId) throws RPCException {
        checkServer(serverId);
        TreeSet<String> names = new TreeSet<>();
        for (ObjectName name : MBEANS.queryNames(null, null)) {
            names.add(name.getCanonicalName());
        }
        return new ArrayList<>(names);
    }

    public List<JmxAttribute> getAttributes(String serverId, String objectName) throws RPCException {
        checkServer(serverId);
        try {
            ObjectName name = new ObjectName(objectName);
            List<JmxAttribute> list = new ArrayList<>();
            MBeanAttributeInfo[] infos = MBEANS.getMBeanInfo(name).getAttributes();
            Arrays.sort(infos, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (MBeanAttributeInfo info : infos) {
                if (info.isReadable()) {
                    list.add(new JmxAttribute(info.getName(), info.getType(), value(name, info.getName())));
                }
            }
            return list;
        } catch (Exception e) {
            throw new RPCException("Could not read MBean " + objectName + ": " + e);
        }
    }

    private static String value(ObjectName name, String attribute) {
        try {
            Object v = MBEANS.getAttribute(name, attribute);
            if (v instanceof CompositeData) {
                CompositeData data = (CompositeData) v;
                return data.getCompositeType().keySet().stream().map(k -> k + "=" + data.get(k))
                    .collect(Collectors.joining(", ", "{", "}"));
            }
            return v instanceof Object[] ? Arrays.deepToString((Object[]) v)
                : v instanceof long[] ? Arrays.toString((long[]) v)
                : v instanceof int[] ? Arrays.toString((int[]) v)
                : String.valueOf(v);
        } catch (Exception e) {
            return "Unavailable: " + (e.getCause() != null ? e.getCause() : e);
        }
    }

    private static void checkServer(String serverId) throws RPCException {
        if (TcatServiceImpl.servers().stream().noneMatch(s -> s.getId().equals(serverId))) {
            throw new RPCException("The specified server does not exist.");
        }
    }
}
