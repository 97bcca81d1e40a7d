/*
 * Stand-in, not the product: keeps the console's alert definitions in memory in place of the
 * product's alert store (it stores them; it does not watch servers or send notifications).
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.client.alert.AlertService;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import org.mule.galaxy.web.client.RPCException;

public class AlertServiceImpl extends RemoteServiceServlet implements AlertService {
    private static final Map<String, AlertDefinition> alerts = new LinkedHashMap<>();
    private static int nextId = 1;

    @Override
    public List<AlertDefinition> getAlertDefinitions() {
        synchronized (alerts) {
            return new ArrayList<>(alerts.values());
        }
    }

    @Override
    public AlertDefinition getAlertDefinition(String id) throws RPCException {
        synchronized (alerts) {
            AlertDefinition alert = alerts.get(id);
            if (alert == null) {
                throw new RPCException("The specified alert does not exist.");
            }
            return alert;
        }
    }

    @Override
    public String saveAlertDefinition(AlertDefinition alert) throws RPCException {
        synchronized (alerts) {
            if (alert.getId() == null) {
                alert.setId(String.valueOf(nextId++));
            } else if (!alerts.containsKey(alert.getId())) {
                throw new RPCException("The specified alert does not exist.");
            }
            alerts.put(alert.getId(), alert);
            return alert.getId();
        }
    }

    @Override
    public void deleteAlertDefinition(String id) {
        synchronized (alerts) {
            alerts.remove(id);
        }
    }
}
