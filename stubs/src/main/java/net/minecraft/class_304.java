// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** KeyBinding: counts presses of its key; wasPressed hands them out one at a time. */
public class class_304 {
    /** All bindings by translation key; a new binding with the same key replaces the old one, as on the host. */
    private static final Map<String, class_304> KEYS_BY_ID = new LinkedHashMap<>();

    private final String translationKey;
    private final class_3675.class_307 type;
    private final int code;
    private final class_11900 category;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.type = type;
        this.code = code;
        this.category = category;
        synchronized (KEYS_BY_ID) {
            KEYS_BY_ID.put(translationKey, this);
        }
    }

    /** wasPressed: consumes one queued press. */
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    /** Queues one press on each binding bound to this key code (what the host does on a key press). */
    public static void standinPress(int code) {
        for (class_304 binding : standinAll()) {
            if (binding.code == code) {
                binding.timesPressed++;
            }
        }
    }

    /** All bindings made so far. */
    public static List<class_304> standinAll() {
        synchronized (KEYS_BY_ID) {
            return new ArrayList<>(KEYS_BY_ID.values());
        }
    }

    /** The translation key. */
    public String standinKey() {
        return translationKey;
    }

    /** The bound key code. */
    public int standinCode() {
        return code;
    }

    /** KeyBinding.Category */
    public static final class class_11900 {
        private final class_2960 id;

        private class_11900(class_2960 id) {
            this.id = id;
        }

        /** create */
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
