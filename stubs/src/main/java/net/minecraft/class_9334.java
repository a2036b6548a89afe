// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** DataComponentTypes. */
public final class class_9334 {
    private class_9334() {
    }

    /** WRITABLE_BOOK_CONTENT */
    public static final class_9331<class_9301> field_49653 = new class_9331<>("minecraft:writable_book_content");
}
