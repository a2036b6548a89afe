// Stand-in for the host (Mojang libraries) for building and running the mod here: not the host's code.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** The JSON format (Gson trees). */
public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }
}
