// Stand-in for the host (Fabric) for building and running the mod here: not Fabric's code.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

public interface FabricLoader {
    /** The stand-in loader, backed by the `fabric.mod.json` files on the class path. */
    static FabricLoader getInstance() {
        return standin.StandinLoader.INSTANCE;
    }

    Path getConfigDir();

    Path getGameDir();

    <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type);
}
