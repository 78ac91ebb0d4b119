/*
 * Jar helpers: extractFromJar copies a classpath resource to a file path, and does nothing if the
 * resource is absent; getJarUrl turns a file into a URL.
 */
package britefen;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

public class JarUtils {

    static void extractFromJar(String name, String path) throws IOException {
        try (InputStream in = JarUtils.class.getResourceAsStream("/" + name)) {
            if (in != null) {
                // Without options, Files.copy throws FileAlreadyExistsException when the target
                // exists, so an existing file is never overwritten.
                Files.copy(in, Paths.get(path));
            }
        }
    }

    static URL getJarUrl(File file) throws IOException {
        return file.toURI().toURL();
    }
}
