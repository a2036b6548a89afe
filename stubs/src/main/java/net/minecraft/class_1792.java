// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** Item. */
public class class_1792 {
    private final String name;

    public class_1792(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
