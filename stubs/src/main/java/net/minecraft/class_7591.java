// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** MessageIndicator: type only. */
public class class_7591 {
}
