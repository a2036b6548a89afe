// Stand-in for the host (Mojang libraries) for building and running the mod here: not the host's code.
package com.mojang.authlib;

import java.util.UUID;

/** A player's profile: id and name. */
public record GameProfile(UUID id, String name) {
}
