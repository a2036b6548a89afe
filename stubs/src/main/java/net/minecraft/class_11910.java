// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** MouseInput: button (0 left, 1 right, 2 middle) and GLFW modifier bits. */
public record class_11910(int comp_4801, int comp_4802) {
}
