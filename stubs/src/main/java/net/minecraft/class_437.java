// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen: holds its children and drawables, a focused child, and hands input to them the way the host's
 * screen does.
 */
public abstract class class_437 implements class_364, class_4068 {
    /** title */
    protected final class_2561 field_22785;
    /** client */
    protected class_310 field_22787;
    /** width */
    protected int field_22789;
    /** height */
    protected int field_22790;
    /** textRenderer */
    protected class_327 field_22793;

    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;
    private boolean initialized;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** init(client, width, height): the first time calls init(); later calls only update the size. */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        if (!initialized) {
            method_25426();
        }
        initialized = true;
    }

    /** init */
    protected void method_25426() {
    }

    /** removed */
    public void method_25432() {
    }

    /** close */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** shouldPause */
    public boolean method_25421() {
        return true;
    }

    /** render: draws the added drawables. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 drawable : new ArrayList<>(drawables)) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    /** renderBackground */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /** addDrawableChild */
    protected <T extends class_364> T method_37063(T child) {
        if (child instanceof class_4068 drawable) {
            drawables.add(drawable);
        }
        children.add(child);
        return child;
    }

    /** remove */
    protected void method_37066(class_364 child) {
        if (child instanceof class_4068) {
            drawables.remove(child);
        }
        children.remove(child);
    }

    /** clearChildren */
    protected void method_37067() {
        drawables.clear();
        children.clear();
    }

    /** children */
    public List<? extends class_364> method_25396() {
        return children;
    }

    /** getFocused */
    public class_364 method_25399() {
        return focused;
    }

    /** setFocused(Element) */
    public void method_25395(class_364 element) {
        if (focused != null) {
            focused.method_25365(false);
        }
        if (element != null) {
            element.method_25365(true);
        }
        focused = element;
    }

    @Override
    public void method_25365(boolean focused) {
    }

    @Override
    public boolean method_25370() {
        return focused != null;
    }

    private class_364 hoveredElement(double mouseX, double mouseY) {
        for (class_364 child : children) {
            if (child.method_25405(mouseX, mouseY)) {
                return child;
            }
        }
        return null;
    }

    /** keyPressed: ESC closes, other keys go to the focused child. */
    @Override
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(input);
    }

    /** charTyped: goes to the focused child. */
    @Override
    public boolean method_25400(class_11905 input) {
        return focused != null && focused.method_25400(input);
    }

    /** mouseClicked: the first child that takes the click is focused. */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25402(click, doubled)) {
                method_25395(child);
                if (click.method_74245() == 0) {
                    dragging = true;
                }
                return true;
            }
        }
        return false;
    }

    /** mouseReleased */
    @Override
    public boolean method_25406(class_11909 click) {
        if (click.method_74245() == 0 && dragging) {
            dragging = false;
            if (focused != null) {
                return focused.method_25406(click);
            }
        }
        class_364 hovered = hoveredElement(click.comp_4798(), click.comp_4799());
        return hovered != null && hovered.method_25406(click);
    }

    /** mouseDragged: goes to the focused child while the left button is held. */
    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        return focused != null && dragging && click.method_74245() == 0
                && focused.method_25403(click, offsetX, offsetY);
    }

    /** mouseScrolled: goes to the child under the cursor. */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        class_364 hovered = hoveredElement(mouseX, mouseY);
        return hovered != null && hovered.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }
}
