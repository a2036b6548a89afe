// Stand-in for the host (Fabric) for building and running the mod here: not Fabric's code.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
