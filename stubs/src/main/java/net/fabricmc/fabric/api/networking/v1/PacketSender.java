// Stand-in for the host (Fabric) for building and running the mod here: not Fabric's code.
package net.fabricmc.fabric.api.networking.v1;

/** Only passed along with JOIN; the project never sends through it. */
public interface PacketSender {
}
