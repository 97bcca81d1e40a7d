/*
 * Build support, not part of the console: the system class loader for the JVM that runs GWT 2.1.1's compiler
 * on Java 9 and later (started with -Djava.system.class.loader=buildsupport.GwtCompilerClassLoader).
 * GWT 2.1.1 lists the class path through a URLClassLoader, and its JDT sandbox opens the URL of
 * java/lang/Object.class as a jar to list the JRE's packages. This loader is a URLClassLoader over
 * java.class.path and answers that one resource with a jar URL of a jar it writes once, holding a directory
 * entry for every package of the running JRE.
 */
package buildsupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

/**
 * Must stay a public class with a public (ClassLoader) constructor, which the JVM calls when this
 * class is named as the system class loader.
 */
public class GwtCompilerClassLoader extends URLClassLoader {

    private static final String OBJECT_CLASS = "java/lang/Object.class";

    private URL objectUrl;

    public GwtCompilerClassLoader(ClassLoader parent) {
        // The parent passed in is the JVM's default application loader. Skipping to its parent
        // keeps class path classes from loading there, so this loader defines them and GWT finds a
        // URLClassLoader.
        super(classPath(), parent.getParent());
    }

    private static URL[] classPath() {
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Empty entries, as from a doubled or trailing separator, are skipped.
            if (entry.length() == 0) {
                continue;
            }
            try {
                urls.add(new File(entry).toURI().toURL());
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(entry, e);
            }
        }
        return urls.toArray(new URL[0]);
    }

    @Override
    public URL getResource(String name) {
        // Only this exact name is redirected; every other resource resolves normally.
        if (OBJECT_CLASS.equals(name)) {
            return jreJarUrl();
        }
        return super.getResource(name);
    }

    private synchronized URL jreJarUrl() {
        // The jar is written once per JVM and then reused; the lock keeps two concurrent first
        // calls from each writing one.
        if (objectUrl == null) {
            try {
                File jar = File.createTempFile("gwt-jre-packages", ".jar");
                jar.deleteOnExit();
                writePackageJar(jar);
                // Gives jar:file:...!/java/lang/Object.class, so opening it as a jar lists the
                // package directories written beside it.
                objectUrl = new URL("jar:" + jar.toURI().toURL() + "!/" + OBJECT_CLASS);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot list the JRE's packages", e);
            }
        }
        return objectUrl;
    }

    private static void writePackageJar(File jar) throws IOException {
        TreeSet<String> packages = new TreeSet<String>();
        FileSystem jrt = FileSystems.getFileSystem(URI.create("jrt:/"));
        try (Stream<Path> modules = Files.list(jrt.getPath("/modules"))) {
            Iterator<Path> it = modules.iterator();
            while (it.hasNext()) {
                Path module = it.next();
                try (Stream<Path> dirs = Files.walk(module)) {
                    Iterator<Path> d = dirs.iterator();
                    while (d.hasNext()) {
                        Path dir = d.next();
                        if (Files.isDirectory(dir) && !dir.equals(module)) {
                            // Each directory under a module root becomes an entry such as
                            // "java/util/concurrent/"; the set merges packages split across
                            // modules and sorts them.
                            packages.add(module.relativize(dir).toString().replace('\\', '/') + "/");
                        }
                    }
                }
            }
        }
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String p : packages) {
                // The trailing slash makes each entry a directory entry.
                out.putNextEntry(new JarEntry(p));
                out.closeEntry();
            }
            // The real Object.class is copied in so the returned URL names an entry that exists.
            out.putNextEntry(new JarEntry(OBJECT_CLASS));
            try (InputStream in = Object.class.getResourceAsStream("/" + OBJECT_CLASS)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            out.closeEntry();
        }
    }
}
