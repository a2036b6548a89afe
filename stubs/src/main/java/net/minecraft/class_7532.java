// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** PlayerSkinDrawer: draws the skin's face (and hat layer) through the draw context, which records the texture. */
public final class class_7532 {
    private class_7532() {
    }

    /** draw(context, texture, x, y, size, hatVisible, upsideDown, color) */
    public static void method_44445(class_332 context, class_2960 texture, int x, int y, int size,
                                    boolean hatVisible, boolean upsideDown, int color) {
        int v = 8 + (upsideDown ? 8 : 0);
        int regionHeight = 8 * (upsideDown ? -1 : 1);
        context.method_25302(class_10799.field_56883, texture, x, y, 8.0F, v, size, size, 8, regionHeight, 64, 64);
        if (hatVisible) {
            context.method_25302(class_10799.field_56883, texture, x, y, 40.0F, v, size, size, 8, regionHeight, 64, 64);
        }
    }

    /** draw(context, skinTextures, x, y, size) */
    public static void method_52722(class_332 context, class_8685 textures, int x, int y, int size) {
        method_44445(context, textures.comp_1626().comp_3627(), x, y, size, true, false, -1);
    }
}
