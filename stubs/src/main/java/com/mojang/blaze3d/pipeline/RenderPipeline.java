// Stand-in for the host (Mojang libraries) for building and running the mod here: not the host's code.
package com.mojang.blaze3d.pipeline;

/** A render pipeline; the stand-in draws nothing, so it only has a name. */
public class RenderPipeline {
    private final String location;

    public RenderPipeline(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + "]";
    }
}
