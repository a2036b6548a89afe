// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** StringVisitable: anything that can give its plain string. */
public interface class_5348 {
    String getString();
}
