// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** InGameHud: the chat HUD and the action-bar message. */
public class class_329 {
    private final class_338 chatHud;
    /** The last action-bar (overlay) message, or null. */
    public class_2561 standinOverlayMessage;

    public class_329(class_310 client) {
        this.chatHud = new class_338(client);
    }

    /** getChatHud */
    public class_338 method_1743() {
        return chatHud;
    }

    /** setOverlayMessage */
    public void method_1758(class_2561 message, boolean tinted) {
        standinOverlayMessage = message;
    }
}
