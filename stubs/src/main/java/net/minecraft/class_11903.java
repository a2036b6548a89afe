// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** The mannequin entity; only its default skin textures are used. */
public class class_11903 {
    /** default skin textures */
    public static final class_8685 field_62927 = new class_8685(new class_12079.class_10726(
            class_2960.method_60655("minecraft", "entity/player/wide/steve"),
            class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png")));
}
