// Stand-in for the host (Fabric) for building and running the mod here: not Fabric's code.
package net.fabricmc.loader.api.metadata;

public interface ModMetadata {
    String getId();
}
