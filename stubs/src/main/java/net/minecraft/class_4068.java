// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** Drawable. */
public interface class_4068 {
    /** render */
    void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
