// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import java.util.List;

/** Text: content, style and siblings. The only implementation is class_5250 (MutableText). */
public interface class_2561 extends class_5348 {
    /** literal */
    static class_5250 method_43470(String string) {
        return new class_5250(string, false);
    }

    /** translatable; the stand-in has no language files, so the key is its string (as for a missing key). */
    static class_5250 method_43471(String key) {
        return new class_5250(key, true);
    }

    /** empty */
    static class_5250 method_43473() {
        return new class_5250("", false);
    }

    /** getStyle */
    class_2583 method_10866();

    /** getSiblings */
    List<class_2561> method_10855();

    /** copyContentOnly */
    class_5250 method_27662();

    /** The string of this part's own content, without siblings. */
    String standinContentString();

    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(standinContentString());
        for (class_2561 sibling : method_10855()) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    /** asOrderedText */
    default class_5481 method_30937() {
        class_2561 text = this;
        return new class_5481() {
            @Override
            public String standinString() {
                return text.getString();
            }

            @Override
            public class_2561 standinText() {
                return text;
            }

            @Override
            public String toString() {
                return text.getString();
            }
        };
    }
}
