// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** Hand. */
public enum class_1268 {
    /** MAIN_HAND */
    field_5808,
    /** OFF_HAND */
    field_5810
}
