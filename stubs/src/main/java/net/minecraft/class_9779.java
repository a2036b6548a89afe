// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** RenderTickCounter: only passed along to the HUD render callback. */
public interface class_9779 {
}
