// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** Items. */
public final class class_1802 {
    private class_1802() {
    }

    /** AIR */
    public static final class_1792 field_8162 = new class_1792("air");
    /** WRITABLE_BOOK (Book and Quill) */
    public static final class_1792 field_8674 = new class_1792("writable_book");
}
