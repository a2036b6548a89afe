// Stand-in for the host (Mojang libraries) for building and running the mod here: not the host's code.
package com.mojang.serialization;

/** Reads and writes values of A in a DynamicOps format. */
public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
