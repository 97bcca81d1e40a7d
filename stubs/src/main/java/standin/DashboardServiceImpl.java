/*
 * Stand-in, not the product: the console's dashboard service (../handler/dashboard.rpc). The real one
 * stores each user's portlets in the product's database; this one keeps the portlets of the console's
 * single user in memory, starting with the server health, server overview (of the first server, if any)
 * and deployment status portlets. Portlet data comes from the stand-in's Tcat service: the servers from
 * TcatServiceImpl.servers(), the deployments and webapp sessions from its service methods.
 */
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.garletia.console.client.dashboard.DashboardService;
import com.garletia.console.client.dashboard.portlet.PortletDefinitionTypes;
import com.garletia.console.portlet.PortletDefinition;
import com.garletia.tcat.Server;
import com.garletia.tcat.WebappStatus;
import com.garletia.tcat.dto.TCatServerHealthPortletInfo;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerHealthPortletInfo;
import org.mule.galaxy.web.client.RPCException;

public class DashboardServiceImpl extends RemoteServiceServlet implements DashboardService {

    private static List<PortletDefinition> portlets;
    private static long lastId;

    /** Every call runs under the Tcat service's lock, as the Tcat service's own calls do. */
    @Override
    public String processCall(String payload) throws SerializationException {
        TcatServiceImpl.LOCK.lock();
        try {
            return super.processCall(payload);
        } finally {
            TcatServiceImpl.LOCK.unlock();
        }
    }

    @Override
    public void init() {
        // The dashboard is the console's first page, so request counting for the charts starts here.
        ChartServlet.countRequests(getServletContext());
    }

    public List<PortletDefinition> getPortlets() {
        if (portlets == null) {
            portlets = new ArrayList<>();
            portlets.add(stored(new PortletDefinition(PortletDefinitionTypes.GLOBAL_SERVER_HEALTH_PORTLET.getId())));
            List<Server> servers = TcatServiceImpl.servers();
            PortletDefinition overview = new PortletDefinition(PortletDefinitionTypes.SERVER_OVERVIEW_STATUS_PORTLET.getId());
            overview.setServerId(servers.isEmpty() ? null : servers.get(0).getId());
            portlets.add(stored(overview));
            portlets.add(stored(new PortletDefinition(PortletDefinitionTypes.DEPLOYMENT_STATUS_PORTLET.getId())));
        }
        return new ArrayList<>(portlets);
    }

    public PortletDefinition addPortlet(PortletDefinition portlet) {
        getPortlets();
        portlets.add(stored(portlet));
        return portlet;
    }

    public void updatePortlet(PortletDefinition portlet) throws RPCException {
        portlets.set(indexOf(portlet.getId()), portlet);
    }

    public void removePortlet(String portletId) throws RPCException {
        portlets.remove(indexOf(portletId));
    }

    public ServerHealthPortletInfo getServerHealthPortletInfo() throws RPCException {
        List<Server> servers = TcatServiceImpl.servers();
        TCatServerHealthPortletInfo info = new TCatServerHealthPortletInfo();
        info.setServers(new BasePagingLoadResult<>(servers, 0, servers.size()));
        int sessions = 0;
        for (WebappStatus webapp : new TcatServiceImpl().getWebappPortletInfo(null).getData()) {
            sessions += webapp.getSessions();
        }
        info.setActiveSessions(sessions);
        return info;
    }

    public List<Deployment> getDeployments(String serverId) throws RPCException {
        Set<String> targets = new HashSet<>();
        targets.add(serverId);
        for (Server server : TcatServiceImpl.servers()) {
            if (server.getId().equals(serverId) && server.getGroups() != null) {
                for (ServerGroup group : server.getGroups()) {
                    targets.add(group.getId());
                }
            }
        }
        List<Deployment> list = new ArrayList<>();
        for (Deployment d : new TcatServiceImpl().getDeployments(0, -1).getData()) {
            List<String> ids = d.getLatest() == null ? null : d.getLatest().getServerIds();
            if (serverId == null || ids != null && ids.stream().anyMatch(targets::contains)) {
                list.add(d);
            }
        }
        return list;
    }

    private static PortletDefinition stored(PortletDefinition portlet) {
        portlet.setId("portlet" + (++lastId));
        return portlet;
    }

    private static int indexOf(String portletId) throws RPCException {
        for (int i = 0; portlets != null && i < portlets.size(); i++) {
            if (portlets.get(i).getId().equals(portletId)) {
                return i;
            }
        }
        throw new RPCException("The portlet does not exist any more.");
    }
}
