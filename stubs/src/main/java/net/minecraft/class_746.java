// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** ClientPlayerEntity: the joined player with hands, an inventory and a network handler. */
public class class_746 extends class_742 {
    /** networkHandler */
    public final class_634 field_3944;
    private final class_1661 inventory = new class_1661();
    private class_1799 mainHand = new class_1799(class_1802.field_8162);
    private class_1799 offHand = new class_1799(class_1802.field_8162);
    /** Every message shown to the player through sendMessage. */
    public final List<class_2561> standinMessages = new ArrayList<>();

    public class_746(GameProfile profile, class_634 networkHandler) {
        super(profile);
        this.field_3944 = networkHandler;
    }

    /** A player with an offline profile of that name and a new network handler. */
    public class_746(String name) {
        this(new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name),
                new class_634());
    }

    /** getMainHandStack */
    public class_1799 method_6047() {
        return mainHand;
    }

    /** getOffHandStack */
    public class_1799 method_6079() {
        return offHand;
    }

    /** setStackInHand */
    public void method_6122(class_1268 hand, class_1799 stack) {
        if (hand == class_1268.field_5808) {
            mainHand = stack;
        } else {
            offHand = stack;
        }
    }

    /** getInventory */
    public class_1661 method_31548() {
        return inventory;
    }

    /** sendMessage */
    public void method_7353(class_2561 message, boolean overlay) {
        standinMessages.add(message);
        System.out.println("[player] " + message.getString());
    }
}
