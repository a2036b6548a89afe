// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** CharInput: code point and GLFW modifier bits. */
public record class_11905(int comp_4793, int comp_4794) {
}
