// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** LoadedEntityModels: opaque. */
public class class_5599 {
}
