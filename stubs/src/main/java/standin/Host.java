// Stand-in for the host (Minecraft with Fabric) for running the mod here: not the host's code.
package standin;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_9779;

/** What the host does around the mod: start, ticks, joining and leaving a server, frames, stop. */
public final class Host {
    private static final PacketSender SENDER = new PacketSender() {
    };
    private static final class_9779 TICK_COUNTER = new class_9779() {
    };

    private Host() {
    }

    /** A fresh client (no listeners, no screen, no player, no HUD); every {@code client} entrypoint is initialised, then the HUD is made. */
    public static class_310 start() {
        for (Event<?> event : List.of(ClientTickEvents.END_CLIENT_TICK, ClientLifecycleEvents.CLIENT_STOPPING,
                ClientPlayConnectionEvents.JOIN, ClientPlayConnectionEvents.DISCONNECT, HudRenderCallback.EVENT)) {
            event.standinClear();
        }
        class_310.standinReset();
        class_310 client = class_310.method_1551();
        client.field_1697 = FabricLoader.getInstance().getGameDir().toFile();
        for (EntrypointContainer<ClientModInitializer> entry
                : FabricLoader.getInstance().getEntrypointContainers("client", ClientModInitializer.class)) {
            entry.getEntrypoint().onInitializeClient();
        }
        client.field_1705 = new class_329(client);
        return client;
    }

    /** One client tick: END_CLIENT_TICK, then the queued client tasks. */
    public static void tick() {
        class_310.method_1551().standinTick();
    }

    /** Joins a server: the player (with its network handler) is made if there is none, then JOIN fires. */
    public static class_746 join(String address) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            client.field_1724 = new class_746("Player");
        }
        client.standinServerEntry = new class_642(address, address);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.field_1724.field_3944, SENDER, client);
        return client.field_1724;
    }

    /** Leaves the server: DISCONNECT fires, the HUD clears the chat (with its history), the player is gone. */
    public static void leave() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.field_1724.field_3944, client);
        }
        client.field_1705.method_1743().method_1808(true);
        client.field_1724 = null;
        client.standinServerEntry = null;
    }

    /** The client is closing: CLIENT_STOPPING fires. */
    public static void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(class_310.method_1551());
    }

    /** One frame: the HUD (and its callback), then the open screen at the mouse position; returns the drawn text. */
    public static List<String> render() {
        class_310 client = class_310.method_1551();
        class_332 context = new class_332();
        HudRenderCallback.EVENT.invoker().onHudRender(context, TICK_COUNTER);
        if (client.field_1755 != null) {
            double scale = client.method_22683().method_4495();
            int mouseX = (int) (client.field_1729.method_1603() / scale);
            int mouseY = (int) (client.field_1729.method_1604() / scale);
            client.field_1755.method_25394(context, mouseX, mouseY, 0f);
        }
        return context.texts;
    }
}
