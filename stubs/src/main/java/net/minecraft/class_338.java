// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** ChatHud: keeps the chat lines it is given, and the lines the player sent. */
public class class_338 {
    private final class_310 client;
    /** The chat lines shown, oldest first. */
    public final List<class_2561> standinLines = new ArrayList<>();
    /** The sent-message history (what the chat screen sent), oldest first. */
    public final List<String> standinSentHistory = new ArrayList<>();

    public class_338(class_310 client) {
        this.client = client;
    }

    /** addMessage(Text) */
    public void method_1812(class_2561 message) {
        method_44811(message, null, null);
    }

    /** addMessage(Text, MessageSignatureData, MessageIndicator) */
    public void method_44811(class_2561 message, class_7469 signatureData, class_7591 indicator) {
        standinLines.add(message);
    }

    /** clear */
    public void method_1808(boolean clearHistory) {
        standinLines.clear();
        if (clearHistory) {
            standinSentHistory.clear();
        }
    }
}
