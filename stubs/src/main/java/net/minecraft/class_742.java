// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** AbstractClientPlayerEntity: a player with a profile and skin. */
public abstract class class_742 {
    private final GameProfile profile;
    /** The skin the host gives this player. */
    public class_8685 standinSkinTextures = class_11903.field_62927;

    protected class_742(GameProfile profile) {
        this.profile = profile;
    }

    /** getGameProfile */
    public GameProfile method_7334() {
        return profile;
    }

    /** getName */
    public class_2561 method_5477() {
        return class_2561.method_43470(profile.name());
    }

    /** getSkinTextures */
    public class_8685 method_52814() {
        return standinSkinTextures;
    }
}
