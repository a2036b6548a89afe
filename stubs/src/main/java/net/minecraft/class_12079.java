// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** AssetInfo. */
public interface class_12079 {
    /** AssetInfo.TextureAsset */
    interface class_12081 {
        /** texturePath */
        class_2960 comp_3627();
    }

    /** AssetInfo.TextureAssetInfo; the mod never reads id, so it keeps a readable name. */
    record class_10726(class_2960 id, class_2960 comp_3627) implements class_12081 {
    }
}
