// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** Identifier: "namespace:path", a value type. */
public final class class_2960 implements Comparable<class_2960> {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** of(namespace, path); throws on characters the host does not allow. */
    public static class_2960 method_60655(String namespace, String path) {
        if (!isNamespaceValid(namespace) || !isPathValid(path)) {
            // Throws IllegalArgumentException in this stub, whereas the host throws its own
            // invalid-identifier exception type, so catch clauses written against that type won't
            // see this failure here.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        }
        return new class_2960(namespace, path);
    }

    /** tryParse: "ns:path" or "path" (namespace minecraft); null when invalid. */
    public static class_2960 method_12829(String id) {
        int colon = id.indexOf(':');
        String namespace = colon >= 0 ? id.substring(0, colon) : "minecraft";
        String path = colon >= 0 ? id.substring(colon + 1) : id;
        if (namespace.isEmpty()) namespace = "minecraft";
        if (!isNamespaceValid(namespace) || !isPathValid(path)) return null;
        return new class_2960(namespace, path);
    }

    /** getNamespace */
    public String method_12836() {
        return namespace;
    }

    /** getPath */
    public String method_12832() {
        return path;
    }

    private static boolean isNamespaceValid(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    private static boolean isPathValid(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '/' || c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(class_2960 other) {
        int c = path.compareTo(other.path);
        return c != 0 ? c : namespace.compareTo(other.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
