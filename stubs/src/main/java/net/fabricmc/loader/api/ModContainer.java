// Stand-in for the host (Fabric) for building and running the mod here: not Fabric's code.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();
}
