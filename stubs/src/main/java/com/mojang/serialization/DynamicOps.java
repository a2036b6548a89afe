// Stand-in for the host (Mojang libraries) for building and running the mod here: not the host's code.
package com.mojang.serialization;

/** A data format codecs read and write. The stand-in has only JsonOps. */
public interface DynamicOps<T> {
}
