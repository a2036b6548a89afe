// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** ClientPlayNetworkHandler: prints what the mod sends, and keeps it for tests. */
public class class_634 {
    /** Every line printed, in order: "[chat] text", "[command] /text", "[packet] ...". */
    public final List<String> standinSent = new ArrayList<>();
    /** Every packet sent, in order. */
    public final List<class_2596<?>> standinPackets = new ArrayList<>();

    /** sendChatMessage */
    public void method_45729(String content) {
        record("[chat] " + content);
    }

    /** sendChatCommand (without the slash) */
    public void method_45730(String command) {
        record("[command] /" + command);
    }

    /** sendPacket */
    public void method_52787(class_2596<?> packet) {
        standinPackets.add(packet);
        if (packet instanceof class_2820 book) {
            record("[packet] book-update slot=" + book.slot() + " pages=" + book.pages()
                    + book.title().map(t -> " title=" + t).orElse(""));
        } else {
            record("[packet] " + packet);
        }
    }

    private void record(String line) {
        standinSent.add(line);
        System.out.println(line);
    }
}
