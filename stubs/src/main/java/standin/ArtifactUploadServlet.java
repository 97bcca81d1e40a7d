/*
 * Stand-in, not the product: stands in for the server's artifact upload form (/console/artifactUpload.form).
 * Takes the multipart field "file", keeps its bytes in RegistryServiceImpl under a new file id and answers
 * "OK <fileId>" as text/html, which the console's upload form reads from its hidden frame. A missing or
 * empty file is refused.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ArtifactUploadServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        byte[] file = filePart(req);
        resp.setContentType("text/html");
        if (file == null || file.length == 0) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().print("No file was uploaded.");
            return;
        }
        resp.getWriter().print("OK " + RegistryServiceImpl.storeUpload(file));
    }

    /**
     * The content of the multipart part named "file" that carries a file name, or null. Parsed by hand: the
     * class path also holds an old servlet API (inside gwt-user), under which the container's own multipart
     * support fails.
     */
    private static byte[] filePart(HttpServletRequest req) throws IOException {
        String type = req.getContentType();
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String delimiter = "\r\n--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write('\r');
        bytes.write('\n');
        InputStream in = req.getInputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        // ISO-8859-1 maps each byte to one char and back, so the part's bytes survive the detour.
        String body = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        for (int start = body.indexOf(delimiter); start >= 0; ) {
            int next = body.indexOf(delimiter, start + delimiter.length());
            int headersEnd = body.indexOf("\r\n\r\n", start + delimiter.length());
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = body.substring(start + delimiter.length(), headersEnd);
            if (headers.contains("; name=\"file\"") && headers.contains("filename=\"")
                && !headers.contains("filename=\"\"")) {
                return body.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next;
        }
        return null;
    }
}
