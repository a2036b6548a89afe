// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** PlayerSkinDrawer: draws nothing here. */
public final class class_7532 {
    private class_7532() {
    }

    /** draw(context, texture, x, y, size, hatVisible, upsideDown, color) */
    public static void method_44445(class_332 context, class_2960 texture, int x, int y, int size,
                                    boolean hatVisible, boolean upsideDown, int color) {
    }

    /** draw(context, skinTextures, x, y, size) */
    public static void method_52722(class_332 context, class_8685 textures, int x, int y, int size) {
    }
}
