// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** StyleSpriteSource: where a style takes its glyphs from. */
public interface class_11719 {
    /** StyleSpriteSource.Font */
    record class_11721(class_2960 id) implements class_11719 {
    }
}
