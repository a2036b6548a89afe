// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** Packet: type only. */
public interface class_2596<T> {
}
