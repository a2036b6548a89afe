// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** PlayerInventory: only the selected hotbar slot and a dirty counter. */
public class class_1661 {
    /** The selected hotbar slot (0-8); the stand-in host sets it. */
    public int standinSelectedSlot;
    /** How often markDirty was called. */
    public int standinDirtyCount;

    /** getSelectedSlot */
    public int method_67532() {
        return standinSelectedSlot;
    }

    /** markDirty */
    public void method_5431() {
        standinDirtyCount++;
    }
}
