/*
 * Stand-in, not the product: what a Tomcat reads from a deployed WAR (its entries and WEB-INF/web.xml),
 * so the stand-in's webapp pages (servlets, filters, mappings, parameters, JSPs, web.xml) show the real
 * content of the WAR a deployment put on a server.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class WarFile {

    /** Every file in the WAR: {name, size}. */
    final List<String[]> entries = new ArrayList<>();
    /** The WAR itself, as deployed. */
    byte[] bytes;
    /** The text of WEB-INF/web.xml, or null when the WAR has none. */
    String webXml;
    String displayName;
    String description;
    String version;
    boolean distributable;
    int sessionTimeout = 30;
    /** {name, class, jsp-file, load-on-startup, run-as}. */
    final List<String[]> servlets = new ArrayList<>();
    /** Servlet name to its url-patterns. */
    final Map<String, List<String>> servletMappings = new LinkedHashMap<>();
    /** {name, class, description}. */
    final List<String[]> filters = new ArrayList<>();
    /** {filter name, url-pattern, servlet name, dispatcher}. */
    final List<String[]> filterMappings = new ArrayList<>();
    final Map<String, String> contextParams = new LinkedHashMap<>();
    /** The JNDI resources it asks for: {name, type, auth}. */
    final List<String[]> resources = new ArrayList<>();

    /** Reads a WAR; fails when the bytes are no zip archive or web.xml cannot be parsed. */
    static WarFile read(byte[] bytes) throws Exception {
        WarFile war = new WarFile();
        war.bytes = bytes;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (e.isDirectory()) {
                    continue;
                }
                byte[] content = readAll(zip);
                war.entries.add(new String[] {e.getName(), String.valueOf(content.length)});
                if (e.getName().equals("WEB-INF/web.xml")) {
                    war.webXml = new String(content, StandardCharsets.UTF_8);
                    war.parseWebXml(content);
                }
            }
        }
        if (war.entries.isEmpty()) {
            throw new IOException("not a WAR file (no zip entries)");
        }
        return war;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void parseWebXml(byte[] content) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Old web.xml files name a DTD on the web; it is not fetched.
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(content));
        Element root = doc.getDocumentElement();
        version = root.getAttribute("version").length() > 0 ? root.getAttribute("version") : "2.3";
        displayName = child(root, "display-name");
        description = child(root, "description");
        distributable = root.getElementsByTagName("distributable").getLength() > 0;
        String timeout = text(root, "session-timeout");
        if (timeout != null) {
            sessionTimeout = Integer.parseInt(timeout);
        }
        for (Element e : elements(root, "context-param")) {
            contextParams.put(text(e, "param-name"), text(e, "param-value"));
        }
        for (Element e : elements(root, "resource-ref")) {
            resources.add(new String[] {text(e, "res-ref-name"), text(e, "res-type"), text(e, "res-auth")});
        }
        for (Element e : elements(root, "servlet")) {
            servlets.add(new String[] {text(e, "servlet-name"), text(e, "servlet-class"), text(e, "jsp-file"),
                text(e, "load-on-startup"), text(e, "role-name")});
        }
        for (Element e : elements(root, "servlet-mapping")) {
            List<String> urls = servletMappings.computeIfAbsent(text(e, "servlet-name"), k -> new ArrayList<>());
            for (Element u : elements(e, "url-pattern")) {
                urls.add(u.getTextContent().trim());
            }
        }
        for (Element e : elements(root, "filter")) {
            filters.add(new String[] {text(e, "filter-name"), text(e, "filter-class"), text(e, "description")});
        }
        for (Element e : elements(root, "filter-mapping")) {
            String dispatcher = text(e, "dispatcher");
            // Only the first url-pattern and the first dispatcher of a filter-mapping are kept in
            // this stub, while Tomcat keeps every url-pattern and dispatcher that a mapping lists.
            filterMappings.add(new String[] {text(e, "filter-name"), text(e, "url-pattern"), text(e, "servlet-name"),
                dispatcher == null ? "REQUEST" : dispatcher});
        }
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    /** The text of the first descendant with that tag, or null. */
    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /** The text of a direct child with that tag, or null. */
    private static String child(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }
}
