// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import java.util.Optional;

/** SkinTextures: only the body texture is kept. */
public record class_8685(class_12079.class_12081 comp_1626) {
    /** withOverride: the override's body replaces this one when present. */
    public class_8685 method_74883(class_11892 override) {
        return override.body.isPresent() ? new class_8685(override.body.get()) : this;
    }

    /** SkinTextures.SkinOverride */
    public static final class class_11892 {
        private final Optional<class_12079.class_10726> body;

        private class_11892(Optional<class_12079.class_10726> body) {
            this.body = body;
        }

        /** create(body, cape, elytra, model); the stand-in keeps only the body. */
        public static class_11892 method_74885(Optional<class_12079.class_10726> body,
                                               Optional<class_12079.class_10726> cape,
                                               Optional<class_12079.class_10726> elytra,
                                               Optional<Object> model) {
            return new class_11892(body);
        }
    }
}
