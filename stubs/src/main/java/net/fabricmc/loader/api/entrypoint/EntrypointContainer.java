// Stand-in for the host (Fabric) for building and running the mod here: not Fabric's code.
package net.fabricmc.loader.api.entrypoint;

import net.fabricmc.loader.api.ModContainer;

public interface EntrypointContainer<T> {
    T getEntrypoint();

    ModContainer getProvider();
}
