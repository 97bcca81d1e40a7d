/*
 * Stand-in, not the product: the server profile export (serverProfileExport.form?serverProfileId=), a
 * properties file that TcatServiceImpl.importServerProfile reads back (from a URL or an uploaded file).
 */
package standin;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProfileExportServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Properties profile = TcatServiceImpl.profileProperties(req.getParameter("serverProfileId"));
        if (profile == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "The specified server profile does not exist.");
            return;
        }
        resp.setContentType("text/plain;charset=ISO-8859-1");
        resp.setHeader("Content-Disposition", "attachment; filename=\""
            + profile.getProperty("name").replaceAll("[^A-Za-z0-9._-]", "_") + ".properties\"");
        profile.store(resp.getOutputStream(), "Tcat server profile");
    }
}
