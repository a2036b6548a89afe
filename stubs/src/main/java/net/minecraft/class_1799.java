// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** ItemStack: an item and its components. new class_1799(class_1802.field_8674) is a Book and Quill. */
public final class class_1799 {
    private final class_1792 item;
    private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1792 item) {
        this.item = item;
    }

    /** isOf */
    public boolean method_31574(class_1792 item) {
        return this.item == item;
    }

    /** set: stores the component (null removes it) and returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) {
        return (T) components.get(type);
    }

    @Override
    public String toString() {
        return "1 " + item + (components.isEmpty() ? "" : " " + components);
    }
}
