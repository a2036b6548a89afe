// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** Formatting: only the constants the mod uses. */
public enum class_124 {
    /** RED */
    field_1061("red", 0xFF5555),
    /** WHITE */
    field_1068("white", 0xFFFFFF),
    /** AQUA */
    field_1075("aqua", 0x55FFFF),
    /** BLUE */
    field_1078("blue", 0x5555FF),
    /** GRAY */
    field_1080("gray", 0xAAAAAA);

    final String formattingName;
    final int colorValue;

    class_124(String formattingName, int colorValue) {
        this.formattingName = formattingName;
        this.colorValue = colorValue;
    }
}
