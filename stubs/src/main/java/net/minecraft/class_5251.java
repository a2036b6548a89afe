// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import java.util.Objects;

/** TextColor: an RGB value, named when it comes from a Formatting. */
public final class class_5251 {
    private final int rgb;
    final String name;

    private class_5251(int rgb, String name) {
        this.rgb = rgb & 0xFFFFFF;
        this.name = name;
    }

    /** fromRgb */
    public static class_5251 method_27717(int rgb) {
        return new class_5251(rgb, null);
    }

    /** fromFormatting */
    public static class_5251 method_27718(class_124 formatting) {
        return new class_5251(formatting.colorValue, formatting.formattingName);
    }

    /** getRgb */
    public int method_27716() {
        return rgb;
    }

    /** The name if it came from a Formatting, else "#RRGGBB" (the host's serialized form). */
    String asString() {
        return name != null ? name : String.format("#%06X", rgb);
    }

    /** parse: "#RRGGBB" or a Formatting color name; null if neither. */
    static class_5251 parse(String value) {
        if (value.startsWith("#")) {
            return method_27717(Integer.parseInt(value.substring(1), 16));
        }
        for (class_124 formatting : class_124.values()) {
            if (formatting.formattingName.equals(value)) return method_27718(formatting);
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5251 c && c.rgb == rgb && Objects.equals(c.name, name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rgb, name);
    }

    @Override
    public String toString() {
        return asString();
    }
}
