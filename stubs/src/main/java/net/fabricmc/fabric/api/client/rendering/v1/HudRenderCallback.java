// Stand-in for the host (Fabric) for building and running the mod here: not Fabric's code.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_332;
import net.minecraft.class_9779;

@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>(HudRenderCallback.class);

    void onHudRender(class_332 drawContext, class_9779 tickCounter);
}
