// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** Mouse: cursor position (raw window coordinates), the held button and the cursor lock. */
public class class_312 {
    private final class_310 client;
    /** x */
    private double field_1795;
    /** y */
    private double field_1794;
    private int activeButton = -1;
    private boolean cursorLocked;

    public class_312(class_310 client) {
        this.client = client;
    }

    /** onMouseButton: action 1 press, 0 release. */
    public void method_1601(long window, class_11910 button, int action) {
        if (action == 1) {
            activeButton = button.comp_4801();
        } else if (activeButton == button.comp_4801()) {
            activeButton = -1;
        }
        class_437 screen = client.field_1755;
        if (screen != null) {
            double scale = client.method_22683().method_4495();
            class_11909 click = new class_11909(field_1795 / scale, field_1794 / scale, button);
            if (action == 1) {
                screen.method_25402(click, false);
            } else {
                screen.method_25406(click);
            }
        }
    }

    /** onMouseScroll */
    public void method_1598(long window, double horizontal, double vertical) {
        class_437 screen = client.field_1755;
        if (screen != null) {
            double scale = client.method_22683().method_4495();
            screen.method_25401(field_1795 / scale, field_1794 / scale, horizontal, vertical);
        }
    }

    /** onCursorPos: while a button is held the open screen gets a drag. */
    public void method_1600(long window, double x, double y) {
        double scale = client.method_22683().method_4495();
        double dx = (x - field_1795) / scale;
        double dy = (y - field_1794) / scale;
        field_1795 = x;
        field_1794 = y;
        class_437 screen = client.field_1755;
        if (screen != null && activeButton != -1) {
            screen.method_25403(new class_11909(x / scale, y / scale, new class_11910(activeButton, 0)), dx, dy);
        }
    }

    /** getX */
    public double method_1603() {
        return field_1795;
    }

    /** getY */
    public double method_1604() {
        return field_1794;
    }

    /** wasLeftButtonClicked: true while the left button is held. */
    public boolean method_1608() {
        return activeButton == 0;
    }

    /** unlockCursor */
    public void method_1610() {
        cursorLocked = false;
    }

    /** lockCursor */
    public void method_1612() {
        cursorLocked = true;
    }

    /** Whether the cursor is locked (grabbed by the game). */
    public boolean standinCursorLocked() {
        return cursorLocked;
    }
}
