// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** Keyboard: key and character events from the window, and the clipboard. */
public class class_309 {
    private final class_310 client;
    private String clipboard = "";

    public class_309(class_310 client) {
        this.client = client;
    }

    /** setClipboard */
    public void method_1455(String text) {
        clipboard = text;
    }

    /** getClipboard */
    public String method_1460() {
        return clipboard;
    }

    /** onKey: action 1 press, 0 release, 2 repeat. */
    public void method_1466(long window, int action, class_11908 input) {
        class_437 screen = client.field_1755;
        if (screen != null) {
            if (action == 1 || action == 2) {
                screen.method_25404(input);
            }
        } else if (action == 1) {
            class_304.standinPress(input.comp_4795());
        }
    }

    /** onChar */
    public void method_1457(long window, class_11905 input) {
        class_437 screen = client.field_1755;
        if (screen != null) {
            screen.method_25400(input);
        }
    }
}
