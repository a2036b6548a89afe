// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * DrawContext: draws no pixels. It records each text it is asked to draw as "x,y: text" and each texture as "x,y: <ns:path>" (text outside the
 * current scissor rectangle is clipped away, as on screen), and keeps the scissor stack balanced.
 */
public class class_332 {
    /** Every drawn text, in order, formatted "x,y: text". */
    public final List<String> texts = new ArrayList<>();
    private final Deque<int[]> scissorStack = new ArrayDeque<>();

    public class_332() {
    }

    private int record(class_327 textRenderer, String text, int x, int y) {
        int width = textRenderer.method_1727(text);
        int[] scissor = scissorStack.peekLast();
        boolean visible = scissor == null
                || (x < scissor[2] && x + width > scissor[0] && y < scissor[3] && y + textRenderer.field_2000 > scissor[1]);
        if (visible && !text.isEmpty()) {
            texts.add(x + "," + y + ": " + text);
        }
        return x + width;
    }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    /** drawStrokedRectangle */
    public void method_73198(int x, int y, int width, int height, int color) {
    }

    /** drawTextWithShadow(String) */
    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        return text == null ? x : record(textRenderer, text, x, y);
    }

    /** drawTextWithShadow(Text) */
    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return record(textRenderer, text.getString(), x, y);
    }

    /** drawTextWithShadow(OrderedText) */
    public int method_35720(class_327 textRenderer, class_5481 text, int x, int y, int color) {
        return record(textRenderer, text.standinString(), x, y);
    }

    /** drawCenteredTextWithShadow(Text) */
    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        String string = text.getString();
        record(textRenderer, string, centerX - textRenderer.method_1727(string) / 2, y);
    }

    /** drawText(String) */
    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        return text == null ? x : record(textRenderer, text, x, y);
    }

    /** drawText(Text) */
    public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        return record(textRenderer, text.getString(), x, y);
    }

    /** drawText(OrderedText) */
    public int method_51430(class_327 textRenderer, class_5481 text, int x, int y, int color, boolean shadow) {
        return record(textRenderer, text.standinString(), x, y);
    }

    /** enableScissor: later draws are clipped to the intersection with the enclosing rectangle. */
    public void method_44379(int x1, int y1, int x2, int y2) {
        int[] rect = {x1, y1, x2, y2};
        int[] outer = scissorStack.peekLast();
        if (outer != null) {
            rect = new int[] {Math.max(x1, outer[0]), Math.max(y1, outer[1]), Math.min(x2, outer[2]), Math.min(y2, outer[3])};
        }
        scissorStack.addLast(rect);
    }

    /** disableScissor */
    public void method_44380() {
        if (scissorStack.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissorStack.removeLast();
    }

    /** drawTexture */
    public void method_25290(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int textureWidth, int textureHeight) {
        texts.add(x + "," + y + ": <" + texture + ">");
    }

    /** drawTexture, tinted */
    public void method_25291(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int textureWidth, int textureHeight, int color) {
        texts.add(x + "," + y + ": <" + texture + ">");
    }

    /** drawTexture, region */
    public void method_25302(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        texts.add(x + "," + y + ": <" + texture + ">");
    }
}
