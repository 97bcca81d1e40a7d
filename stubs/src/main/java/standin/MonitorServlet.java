/*
 * Stand-in, not the product: the monitoring pages a Tcat agent serves about its Tomcat (status,
 * connectors and a webapp's sessions, JSPs, resources, parameters and web.xml), answered as small HTML
 * fragments from the stand-in's server state and the deployed WAR, and the log file download. The server
 * is named by the X-Remote-Server-Id header (the download: the serverId parameter); pages about a webapp
 * take ?webapp=<context>.
 */
package standin;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mule.galaxy.web.client.RPCException;

public class MonitorServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String page = req.getPathInfo() == null ? "" : req.getPathInfo();
        String serverId = req.getHeader("X-Remote-Server-Id") != null ? req.getHeader("X-Remote-Server-Id")
            : req.getParameter("serverId");
        TcatServiceImpl.LOCK.lock();
        try {
            TcatServiceImpl.Srv s = TcatServiceImpl.server(serverId);
            if (s == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "The specified server does not exist.");
            } else if (page.equals("/logs/download/getfile.htm")) {
                String name = req.getParameter("name");
                java.io.File f = TcatServiceImpl.logFile(s, name);
                resp.setContentType("text/plain");
                resp.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
                Files.copy(f.toPath(), resp.getOutputStream());
            } else {
                String html = page(page, s, req.getParameter("webapp"));
                if (html == null) {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No page " + page);
                } else {
                    resp.setContentType("text/html;charset=UTF-8");
                    resp.getWriter().print(html);
                }
            }
        } catch (RPCException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        } finally {
            TcatServiceImpl.LOCK.unlock();
        }
    }

    private static String page(String page, TcatServiceImpl.Srv s, String webapp) throws RPCException, IOException {
        StringBuilder h = new StringBuilder();
        if (page.equals("/status.htm")) {
            Runtime rt = Runtime.getRuntime();
            int started = 0;
            for (TcatServiceImpl.App a : s.apps.values()) {
                started += a.started ? 1 : 0;
            }
            h.append("<h3>Status of ").append(esc(s.name)).append("</h3><table class=\"monitor\">");
            row(h, "State", s.up() ? "Running" : "Restarting");
            row(h, "Server", "Jetty/" + org.eclipse.jetty.util.Jetty.VERSION);
            row(h, "JVM", System.getProperty("java.vm.name") + " " + System.getProperty("java.version"));
            row(h, "Started", new Date(s.startTime).toString());
            row(h, "Uptime (s)", String.valueOf(Math.max(0, System.currentTimeMillis() - s.startTime) / 1000));
            row(h, "Free / total / max memory (bytes)", rt.freeMemory() + " / " + rt.totalMemory() + " / " + rt.maxMemory());
            row(h, "Live threads", String.valueOf(ManagementFactory.getThreadMXBean().getThreadCount()
                - s.killedThreads.size()));
            row(h, "Webapps", started + " running, " + (s.apps.size() - started) + " stopped");
            return h.append("</table>").toString();
        }
        if (page.equals("/connectors.htm")) {
            URL url = new URL(s.agentUrl);
            int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
            h.append("<h3>Connectors of ").append(esc(s.name)).append("</h3><table class=\"monitor\">")
                .append("<tr><th>Name</th><th>Scheme</th><th>Host</th><th>Port</th></tr>");
            cells(h, url.getProtocol() + "-" + port, url.getProtocol(), url.getHost(), String.valueOf(port));
            return h.append("</table>").toString();
        }
        TcatServiceImpl.App a = TcatServiceImpl.app(s.id, webapp);
        WarFile war = a.war;
        String title = " of " + esc(a.context) + "</h3><table class=\"monitor\">";
        switch (page) {
            case "/sessions.htm":
                // No requests reach the stand-in's webapps, so none has sessions.
                h.append("<h3>Sessions").append(title).append("<tr><th>Id</th><th>Created</th><th>Last accessed</th>")
                    .append("<th>Idle time</th></tr></table><p>0 sessions.</p>");
                return h.toString();
            case "/app/jsp.htm":
                h.append("<h3>JSPs").append(title).append("<tr><th>File</th><th>Size</th></tr>");
                for (String[] e : war.entries) {
                    if (e[0].endsWith(".jsp") || e[0].endsWith(".jspx")) {
                        cells(h, "/" + e[0], e[1]);
                    }
                }
                return h.append("</table>").toString();
            case "/resources.htm":
                h.append("<h3>Resources").append(title).append("<tr><th>Name</th><th>Type</th><th>Auth</th></tr>");
                for (String[] r : war.resources) {
                    cells(h, r);
                }
                return h.append("</table>").toString();
            case "/appinitparams.htm":
                h.append("<h3>Parameters").append(title).append("<tr><th>Name</th><th>Value</th></tr>");
                for (Map.Entry<String, String> p : war.contextParams.entrySet()) {
                    cells(h, p.getKey(), p.getValue());
                }
                return h.append("</table>").toString();
            case "/app/viewwebxml.htm":
                return war.webXml == null ? "<p>" + esc(a.context) + " has no WEB-INF/web.xml.</p>"
                    : "<h3>Deployment descriptor of " + esc(a.context) + "</h3><pre>" + esc(war.webXml) + "</pre>";
            default:
                return null;
        }
    }

    private static void row(StringBuilder h, String name, String value) {
        h.append("<tr><th>").append(esc(name)).append("</th><td>").append(esc(value)).append("</td></tr>");
    }

    private static void cells(StringBuilder h, String... values) {
        h.append("<tr>");
        for (String v : values) {
            h.append("<td>").append(esc(v)).append("</td>");
        }
        h.append("</tr>");
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
