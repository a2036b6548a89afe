// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** ServerInfo: a server list entry. */
public class class_642 {
    /** name */
    public String field_3752;
    /** address */
    public String field_3761;

    public class_642(String name, String address) {
        this.field_3752 = name;
        this.field_3761 = address;
    }
}
