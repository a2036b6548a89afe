// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** PacketCodec: reads a V from a buffer B and writes one to it. */
public interface class_9139<B, V> {
    V decode(B buf);

    void encode(B buf, V value);
}
