/*
 * Stand-in, not the product: a plain replacement for the server behind the Tcat console (the real one
 * commands remote Tomcat instances through their agents). It serves the compiled console and its host page
 * under /console/ and answers the console's RPC and form URLs from in-memory state, on loopback only.
 * Settings (system properties): standin.port (default 8888), standin.war (default target/war).
 */
package standin;

import java.io.File;
import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class StandInServer {

    /** A transparent 1x1 GIF: what the stand-in answers for an image the console names but does not ship. */
    private static final byte[] BLANK_GIF = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1,
        33, -7, 4, 1, 0, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("standin.port", "8888"));
        Server server = start(port, new File(System.getProperty("standin.war", "target/war")));
        System.out.println("Tcat console stand-in: open http://127.0.0.1:" + port + "/console/");
        server.join();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 takes a free port) serving the given war folder. */
    public static Server start(int port, File war) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.setResourceBase(war.getAbsolutePath());
        context.setWelcomeFiles(new String[] {"index.html"});

        // RPC services, beside each other under /console/handler/.
        // Each service adds its line here: add(context, "/console/handler/<name>.rpc", new <Impl>());
        add(context, "/console/handler/dashboard.rpc", new DashboardServiceImpl());
        add(context, "/console/handler/file.rpc", new FileServiceImpl());
        add(context, "/console/handler/jmx.rpc", new JmxServiceImpl());
        add(context, "/console/handler/tcat.rpc", new TcatServiceImpl());
        add(context, "/console/handler/enterprise.rpc", new EnterpriseServiceImpl());
        add(context, "/console/handler/console.rpc", new ConsoleServiceImpl());
        add(context, "/console/handler/registry.rpc", new RegistryServiceImpl());
        add(context, "/console/handler/alert.rpc", new AlertServiceImpl());
        add(context, "/console/handler/group.rpc", new GroupServiceImpl());

        // Forms, pages and downloads the console asks for.
        add(context, "/console/charts/*", new ChartServlet());
        add(context, "/console/monitor/*", new MonitorServlet());
        add(context, "/console/serverProfileExport.form", new ProfileExportServlet());
        add(context, "/console/artifactUpload.form", new ArtifactUploadServlet());
        add(context, "/console/logout", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                req.getSession().invalidate();
                resp.setContentType("text/html");
                resp.getWriter().print("<html><body><p id=\"logged-out\">You have been logged out.</p></body></html>");
            }
        });

        ServletHolder files = new ServletHolder("default", new DefaultServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp)
                    throws ServletException, IOException {
                String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
                if (path.matches(".*\\.(gif|png|jpg)$") && !new File(war, path).exists()) {
                    resp.setContentType("image/gif");
                    resp.getOutputStream().write(BLANK_GIF);
                    return;
                }
                super.doGet(req, resp);
            }
        });
        files.setInitParameter("dirAllowed", "false");
        context.addServlet(files, "/");

        server.setHandler(context);
        server.start();
        return server;
    }

    /** The port a started stand-in listens on. */
    public static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    private static void add(ServletContextHandler context, String path, Servlet servlet) {
        context.addServlet(new ServletHolder(servlet), path);
    }
}
