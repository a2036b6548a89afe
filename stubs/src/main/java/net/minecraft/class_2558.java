// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** ClickEvent: type only. */
public interface class_2558 {
}
