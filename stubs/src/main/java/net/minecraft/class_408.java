// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** ChatScreen: one input line along the bottom; Enter sends it (a "/" line as a command) and closes. */
public class class_408 extends class_437 {
    /** chatField */
    protected class_342 field_2382;
    private final String originalChatText;

    public class_408(String originalChatText) {
        super(class_2561.method_43471("chat_screen.title"));
        this.originalChatText = originalChatText;
    }

    @Override
    protected void method_25426() {
        field_2382 = new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12,
                class_2561.method_43471("chat.editBox"));
        field_2382.method_1880(256);
        field_2382.method_1858(false);
        field_2382.method_1852(originalChatText);
        method_37063(field_2382);
        method_25395(field_2382);
    }

    @Override
    public void method_25432() {
        super.method_25432();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        return super.method_25402(click, doubled);
    }

    /**
     * Only Enter (257) and keypad Enter (335) are handled after the parent's keys. Unlike the
     * host's chat screen, the up and down arrows don't step through sent history here, and no
     * command suggestions are offered.
     */
    @Override
    public boolean method_25404(class_11908 input) {
        if (super.method_25404(input)) {
            return true;
        }
        int key = input.comp_4795();
        if (key == 257 || key == 335) {
            sendMessage(field_2382.method_1882());
            field_22787.method_1507(null);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private void sendMessage(String chatText) {
        String text = chatText.trim().replaceAll("\\s+", " ");
        if (text.isEmpty()) {
            return;
        }
        field_22787.field_1705.method_1743().standinSentHistory.add(text);
        class_746 player = field_22787.field_1724;
        if (player == null) {
            return;
        }
        if (text.startsWith("/")) {
            player.field_3944.method_45730(text.substring(1));
        } else {
            player.field_3944.method_45729(text);
        }
    }
}
