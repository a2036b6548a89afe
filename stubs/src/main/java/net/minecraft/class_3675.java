// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

/** InputUtil. */
public final class class_3675 {
    /** GLFW key codes currently held down; tests and the runner set them. */
    public static final Set<Integer> standinHeldKeys = new HashSet<>();

    private class_3675() {
    }

    /** isKeyPressed */
    public static boolean method_15987(class_1041 window, int code) {
        return standinHeldKeys.contains(code);
    }

    /** InputUtil.Type */
    public enum class_307 {
        /** KEYSYM */
        field_1668,
        /** SCANCODE */
        field_1671,
        /** MOUSE */
        field_1672
    }
}
