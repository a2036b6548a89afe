// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import java.util.Optional;

/** RawFilteredPair: a raw value and its optional filtered form. */
public record class_9262<T>(T raw, Optional<T> filtered) {
    /** of */
    public static <T> class_9262<T> method_57137(T raw) {
        return new class_9262<>(raw, Optional.empty());
    }
}
