/*
 * Stand-in, not the product: the console's file service (../handler/file.rpc). The real one reads the
 * files of a managed Tomcat through its agent; here a server's files are its folder on the stand-in's own
 * machine, <a temporary folder>/standin-servers/<serverId> (the folder the stand-in's Tcat service writes
 * the server's logs to). At first use it gets conf/server.xml, written for the server,
 * conf/logging.properties, copied from the running JRE, and an empty logs/ folder.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import com.garletia.console.client.filesystem.FileInfo;
import com.garletia.console.client.filesystem.FileService;
import com.garletia.tcat.Server;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import org.mule.galaxy.web.client.RPCException;

public class FileServiceImpl extends RemoteServiceServlet implements FileService {

    private static final int MAX_TEXT = 64 * 1024;

    public List<FileInfo> listFiles(String serverId, String path) throws RPCException {
        File dir = file(serverId, path);
        File[] children = dir.listFiles();
        if (children == null) {
            throw new RPCException("Not a folder: " + path);
        }
        Arrays.sort(children, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName));
        List<FileInfo> list = new ArrayList<>();
        for (File f : children) {
            String p = path == null || path.isEmpty() ? f.getName() : path + "/" + f.getName();
            list.add(new FileInfo(f.getName(), p, f.isDirectory(), f.isDirectory() ? 0 : f.length(),
                new Date(f.lastModified())));
        }
        return list;
    }

    public String readFile(String serverId, String path) throws RPCException {
        File f = file(serverId, path);
        if (!f.isFile()) {
            throw new RPCException("Not a file: " + path);
        }
        try (InputStream in = Files.newInputStream(f.toPath())) {
            byte[] buf = new byte[MAX_TEXT];
            int n = 0;
            for (int r; n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0; n += r) {
            }
            String text = new String(buf, 0, n, StandardCharsets.UTF_8);
            return f.length() > n ? text + "\n[... cut after " + MAX_TEXT / 1024 + " KB of " + f.length() + " bytes]" : text;
        } catch (IOException e) {
            throw new RPCException("Could not read " + path + ": " + e.getMessage());
        }
    }

    /** The file at path below the server's root folder, which is set up at first use. */
    private static File file(String serverId, String path) throws RPCException {
        Server server = TcatServiceImpl.servers().stream().filter(s -> s.getId().equals(serverId)).findFirst()
            .orElseThrow(() -> new RPCException("The specified server does not exist."));
        File root = new File(TcatServiceImpl.SERVERS_HOME, serverId);
        try {
            setUp(root, server);
            File f = path == null || path.isEmpty() ? root : new File(root, path);
            String base = root.getCanonicalPath();
            String canonical = f.getCanonicalPath();
            if (!(canonical.equals(base) || canonical.startsWith(base + File.separator)) || !f.exists()) {
                throw new RPCException("No such file: " + path);
            }
            return f;
        } catch (IOException e) {
            throw new RPCException("Could not read the files of " + server.getName() + ": " + e.getMessage());
        }
    }

    private static synchronized void setUp(File root, Server server) throws IOException {
        File conf = new File(root, "conf");
        new File(root, "logs").mkdirs();
        conf.mkdirs();
        File serverXml = new File(conf, "server.xml");
        if (!serverXml.exists()) {
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!-- Server " + server.getName() + " (" + server.getId() + ") -->\n"
                + "<Server port=\"-1\" shutdown=\"SHUTDOWN\">\n"
                + "  <Service name=\"Catalina\">\n"
                + "    <Connector port=\"8080\" protocol=\"HTTP/1.1\"/>\n"
                + "    <Engine name=\"Catalina\" defaultHost=\"localhost\">\n"
                + "      <Host name=\"localhost\" appBase=\"webapps\"/>\n"
                + "    </Engine>\n"
                + "  </Service>\n"
                + "</Server>\n";
            Files.write(serverXml.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        }
        File logging = new File(System.getProperty("java.home"), "conf/logging.properties");
        File copy = new File(conf, "logging.properties");
        if (!copy.exists() && logging.isFile()) {
            Files.copy(logging.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
