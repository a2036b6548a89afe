// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** TextRenderer with fixed metrics: every character is 6 px wide, a line is 9 px high. */
public class class_327 {
    private static final int CHAR_WIDTH = 6;

    /** fontHeight */
    public final int field_2000 = 9;

    public class_327() {
    }

    /** getWidth(String) */
    public int method_1727(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    /** getWidth(StringVisitable) */
    public int method_27525(class_5348 text) {
        return method_1727(text.getString());
    }

    /** trimToWidth: the longest start of the text that fits in maxWidth. */
    public String method_27523(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth) / CHAR_WIDTH;
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    /**
     * wrapLines: breaks at newlines, and at the last space that fits in maxWidth (a word longer than the line
     * is broken inside). Empty text gives no lines.
     */
    public List<class_5481> method_1728(class_5348 text, int maxWidth) {
        List<class_5481> lines = new ArrayList<>();
        String string = text.getString();
        if (string.isEmpty()) {
            return lines;
        }
        class_2583 style = text instanceof class_2561 t ? t.method_10866() : class_2583.field_24360;
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : string.split("\n", -1)) {
            while (paragraph.length() > maxChars) {
                int cut = paragraph.lastIndexOf(' ', maxChars);
                if (cut <= 0) {
                    lines.add(class_5481.method_30747(paragraph.substring(0, maxChars), style));
                    paragraph = paragraph.substring(maxChars);
                } else {
                    lines.add(class_5481.method_30747(paragraph.substring(0, cut), style));
                    paragraph = paragraph.substring(cut + 1);
                }
            }
            lines.add(class_5481.method_30747(paragraph, style));
        }
        return lines;
    }
}
