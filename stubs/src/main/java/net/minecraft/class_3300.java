// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/** ResourceManager backed by the classpath: identifier ns:path is the resource assets/ns/path. */
public class class_3300 {
    private final ClassLoader classLoader;

    /** Uses the context class loader of the calling thread at each lookup. */
    public class_3300() {
        this(null);
    }

    public class_3300(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    private ClassLoader loader() {
        if (classLoader != null) return classLoader;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : class_3300.class.getClassLoader();
    }

    /** getResource */
    public Optional<class_3298> method_14486(class_2960 id) {
        // This stub looks each resource up directly in the class loader, so any classpath
        // directory or jar with an assets folder supplies it. The host reads resources from its
        // loaded resource packs, where a higher pack can override a lower one.
        URL url = loader().getResource("assets/" + id.method_12836() + "/" + id.method_12832());
        return url == null ? Optional.empty() : Optional.of(new class_3298(url));
    }

    /** getResourceOrThrow */
    public class_3298 getResourceOrThrow(class_2960 id) throws FileNotFoundException {
        return method_14486(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    /**
     * findResources: every file under assets/&lt;any namespace&gt;/&lt;startingPath&gt;/ in classpath
     * directories and jars whose identifier passes the filter. The first classpath entry wins.
     */
    public Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate) {
        String start = startingPath.endsWith("/") ? startingPath.substring(0, startingPath.length() - 1) : startingPath;
        Map<class_2960, class_3298> found = new TreeMap<>();
        Set<Path> assetDirs = new LinkedHashSet<>();
        Set<Path> jars = new LinkedHashSet<>();
        collectRoots(assetDirs, jars);
        try {
            for (Path assets : assetDirs) {
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path nsDir : (Iterable<Path>) namespaces::iterator) {
                        Path base = nsDir.resolve(start);
                        if (!Files.isDirectory(base)) continue;
                        try (Stream<Path> files = Files.walk(base)) {
                            for (Path file : (Iterable<Path>) files::iterator) {
                                if (!Files.isRegularFile(file)) continue;
                                String path = nsDir.relativize(file).toString().replace(File.separatorChar, '/');
                                add(found, nsDir.getFileName().toString(), path, file.toUri().toURL(), allowedPathPredicate);
                            }
                        }
                    }
                }
            }
            for (Path jarPath : jars) {
                try (JarFile jar = new JarFile(jarPath.toFile())) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        String name = entry.getName();
                        if (entry.isDirectory() || !name.startsWith("assets/")) continue;
                        int slash = name.indexOf('/', "assets/".length());
                        if (slash < 0) continue;
                        String path = name.substring(slash + 1);
                        if (!path.startsWith(start + "/")) continue;
                        URL url = new URL("jar:" + jarPath.toUri() + "!/" + name);
                        add(found, name.substring("assets/".length(), slash), path, url, allowedPathPredicate);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    private static void add(Map<class_2960, class_3298> found, String namespace, String path, URL url,
                            Predicate<class_2960> filter) {
        class_2960 id = class_2960.method_12829(namespace + ":" + path);
        if (id == null || !id.method_12836().equals(namespace) || found.containsKey(id) || !filter.test(id)) return;
        found.put(id, new class_3298(url));
    }

    /** Finds the classpath's assets directories and jars, from the class loader and java.class.path. */
    private void collectRoots(Set<Path> assetDirs, Set<Path> jars) {
        try {
            for (URL url : Collections.list(loader().getResources("assets"))) {
                if ("file".equals(url.getProtocol())) {
                    assetDirs.add(Path.of(url.toURI()));
                } else if ("jar".equals(url.getProtocol())) {
                    String spec = url.getPath();
                    int bang = spec.indexOf("!/");
                    if (bang > 0 && spec.startsWith("file:")) jars.add(Path.of(new URI(spec.substring(0, bang))));
                }
            }
        } catch (IOException | URISyntaxException | RuntimeException ignored) {
            // Fall through to java.class.path.
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path p = Path.of(entry).toAbsolutePath().normalize();
            if (Files.isDirectory(p.resolve("assets"))) {
                assetDirs.add(p.resolve("assets"));
            } else if (Files.isRegularFile(p) && p.toString().endsWith(".jar")) {
                jars.add(p);
            }
        }
    }
}
