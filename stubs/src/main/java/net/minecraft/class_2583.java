// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import java.util.Objects;

/** Style: immutable; every with* returns a new Style. */
public final class class_2583 {
    /** EMPTY */
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null);

    final class_5251 color;
    final Boolean bold;
    final Boolean italic;
    final class_2558 clickEvent;
    final class_2568 hoverEvent;
    final String insertion;
    final class_11719 font;

    class_2583(class_5251 color, Boolean bold, Boolean italic, class_2558 clickEvent, class_2568 hoverEvent,
               String insertion, class_11719 font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
        this.font = font;
    }

    /** getColor */
    public class_5251 method_10973() {
        return color;
    }

    /** withColor(TextColor) */
    public class_2583 method_27703(class_5251 color) {
        // Every with* here builds a new Style even when the value is unchanged; the host gives
        // back the same instance in that case, so identity checks can differ while equals still
        // agrees.
        return new class_2583(color, bold, italic, clickEvent, hoverEvent, insertion, font);
    }

    /** withColor(Formatting) */
    public class_2583 method_10977(class_124 color) {
        return method_27703(color != null ? class_5251.method_27718(color) : null);
    }

    /** withBold */
    public class_2583 method_10982(Boolean bold) {
        return new class_2583(color, bold, italic, clickEvent, hoverEvent, insertion, font);
    }

    /** withItalic */
    public class_2583 method_10978(Boolean italic) {
        return new class_2583(color, bold, italic, clickEvent, hoverEvent, insertion, font);
    }

    /** withClickEvent */
    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, bold, italic, clickEvent, hoverEvent, insertion, font);
    }

    /** withHoverEvent */
    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, bold, italic, clickEvent, hoverEvent, insertion, font);
    }

    /** withInsertion */
    public class_2583 method_10975(String insertion) {
        return new class_2583(color, bold, italic, clickEvent, hoverEvent, insertion, font);
    }

    /** withFont */
    public class_2583 method_27704(class_11719 font) {
        return new class_2583(color, bold, italic, clickEvent, hoverEvent, insertion, font);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof class_2583 s)) return false;
        return Objects.equals(color, s.color) && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic)
                && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent)
                && Objects.equals(insertion, s.insertion) && Objects.equals(font, s.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, clickEvent, hoverEvent, insertion, font);
    }

    @Override
    public String toString() {
        return "{color=" + color + ", bold=" + bold + ", italic=" + italic + ", clickEvent=" + clickEvent
                + ", hoverEvent=" + hoverEvent + ", insertion=" + insertion + ", font=" + font + "}";
    }
}
