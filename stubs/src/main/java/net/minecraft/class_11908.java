// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** KeyInput: key code, scancode, GLFW modifier bits (1 shift, 2 control, 4 alt). */
public record class_11908(int comp_4795, int comp_4796, int comp_4797) {
}
