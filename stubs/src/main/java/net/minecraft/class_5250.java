// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

/** MutableText: literal or translatable content, a style and siblings. */
public final class class_5250 implements class_2561 {
    /**
     * Content is a bare string plus a translatable flag, where the host keeps a content object.
     * Equality, hashing and printing here all work from these two fields.
     */
    final String content;
    final boolean translatable;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String content, boolean translatable) {
        this.content = Objects.requireNonNull(content);
        this.translatable = translatable;
    }

    @Override
    public String standinContentString() {
        return content;
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public List<class_2561> method_10855() {
        return siblings;
    }

    @Override
    public class_5250 method_27662() {
        return new class_5250(content, translatable);
    }

    /** append */
    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    /** setStyle */
    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    /** styled */
    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        return method_10862(styleUpdater.apply(style));
    }

    /** formatted */
    public class_5250 method_27692(class_124 formatting) {
        return method_10862(style.method_10977(formatting));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof class_5250 other)) return false;
        return translatable == other.translatable && content.equals(other.content)
                && style.equals(other.style) && siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(content, translatable, style, siblings);
    }

    @Override
    public String toString() {
        return (translatable ? "translation{key='" : "literal{") + content + (translatable ? "'}" : "}")
                + "[style=" + style + ", siblings=" + siblings + "]";
    }
}
