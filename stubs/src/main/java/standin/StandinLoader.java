// Stand-in for the host (Fabric Loader) for building and running the mod here: not Fabric's code.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * The loader behind {@link FabricLoader#getInstance()}: the mods are the {@code fabric.mod.json} files on the class
 * path; the run folder is {@code run/} or the system property {@code standin.runDir}.
 */
public final class StandinLoader implements FabricLoader {
    public static final StandinLoader INSTANCE = new StandinLoader();

    private List<Mod> mods;

    private StandinLoader() {
    }

    /** One mod: its id and its parsed {@code fabric.mod.json}. */
    public record Mod(String id, JsonObject json) implements ModContainer, ModMetadata {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public String getId() {
            return id;
        }
    }

    /** The parsed {@code fabric.mod.json} of every mod on the class path (read once). */
    public synchronized List<Mod> mods() {
        if (mods == null) {
            List<Mod> found = new ArrayList<>();
            for (JsonObject json : readModJsons(classLoader())) {
                found.add(new Mod(json.get("id").getAsString(), json));
            }
            mods = Collections.unmodifiableList(found);
        }
        return mods;
    }

    static List<JsonObject> readModJsons(ClassLoader loader) {
        List<JsonObject> out = new ArrayList<>();
        try {
            Enumeration<URL> urls = loader.getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    out.add(JsonParser.parseReader(r).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    private static ClassLoader classLoader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : StandinLoader.class.getClassLoader();
    }

    public Path getRunDir() {
        return Paths.get(System.getProperty("standin.runDir", "run")).toAbsolutePath();
    }

    @Override
    public Path getGameDir() {
        return createDirs(getRunDir());
    }

    @Override
    public Path getConfigDir() {
        return createDirs(getRunDir().resolve("config"));
    }

    private static Path createDirs(Path dir) {
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Every entry listed under {@code key}: a Kotlin {@code object} is taken from its static {@code INSTANCE} field,
     * a class is built with its no-arg constructor. An entry that fails to load is logged and skipped.
     */
    @Override
    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> out = new ArrayList<>();
        for (Mod mod : mods()) {
            JsonObject entrypoints = mod.json().getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    T instance = type.cast(create(Class.forName(name, true, classLoader())));
                    out.add(new EntrypointContainer<>() {
                        @Override
                        public T getEntrypoint() {
                            return instance;
                        }

                        @Override
                        public ModContainer getProvider() {
                            return mod;
                        }
                    });
                } catch (Throwable t) {
                    System.err.println("[standin] entrypoint '" + name + "' (" + key + ") of mod '" + mod.id()
                            + "' could not be loaded, skipped: " + t);
                }
            }
        }
        return out;
    }

    private static Object create(Class<?> cls) throws ReflectiveOperationException {
        try {
            Field field = cls.getDeclaredField("INSTANCE");
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == cls) return field.get(null);
        } catch (NoSuchFieldException ignored) {
            // not a Kotlin object: build it below
        }
        return cls.getDeclaredConstructor().newInstance();
    }
}
