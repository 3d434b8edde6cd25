// Part of the host stand-in: finds resource files on the class path (folders and jars), as the
// game's resource and data pack loading does for assets/ and data/.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class ClasspathResources {
    private ClasspathResources() {
    }

    /** Resource names under root that the filter accepts, with their text; earlier class path entries win. */
    public static Map<String, String> read(String root, Predicate<String> filter) {
        Map<String, String> found = new TreeMap<>();
        try {
            for (String name : names(root, filter)) {
                try (InputStream input = ClasspathResources.class.getClassLoader().getResourceAsStream(name)) {
                    found.put(name, new String(input.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return found;
    }

    /** Names of the resources under root, in folders and jars, that the filter accepts. */
    public static Set<String> names(String root, Predicate<String> filter) throws IOException {
        Set<String> found = new TreeSet<>();
        Enumeration<URL> roots = ClasspathResources.class.getClassLoader().getResources(root);
        while (roots.hasMoreElements()) {
            URL url = roots.nextElement();
            if ("file".equals(url.getProtocol())) {
                Path folder;
                try {
                    folder = Path.of(url.toURI());
                } catch (URISyntaxException exception) {
                    throw new IOException(exception);
                }
                try (Stream<Path> files = Files.walk(folder)) {
                    files.filter(Files::isRegularFile)
                            .map(file -> root + "/" + folder.relativize(file).toString().replace('\\', '/'))
                            .filter(filter)
                            .forEach(found::add);
                }
            } else if ("jar".equals(url.getProtocol())) {
                JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (!entry.isDirectory() && entry.getName().startsWith(root + "/") && filter.test(entry.getName())) {
                        found.add(entry.getName());
                    }
                }
            }
        }
        return found;
    }
}
