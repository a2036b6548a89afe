// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * MinecraftClient: one instance (made on first use), with the current screen, the HUD, keyboard, mouse, window,
 * text renderer, resource manager and a queue of tasks handed to execute().
 */
public final class class_310 implements Executor {
    private static class_310 instance;

    /** currentScreen */
    public class_437 field_1755;
    /** player; null until set (no world joined). */
    public class_746 field_1724;
    /** textRenderer */
    public final class_327 field_1772 = new class_327();
    /** inGameHud: made late in the host's start, after the mods' client entrypoints ran (see Host.start). */
    public class_329 field_1705;
    /** keyboard */
    public final class_309 field_1774;
    /** mouse */
    public final class_312 field_1729;
    /** runDirectory */
    public File field_1697 = new File("run");
    /** The server joined, or null (what getCurrentServerEntry returns). */
    public class_642 standinServerEntry;

    private final class_1041 window = new class_1041();
    private final class_3300 resourceManager = new class_3300();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    private class_310() {
        this.field_1774 = new class_309(this);
        this.field_1729 = new class_312(this);
    }

    /** getInstance */
    public static synchronized class_310 method_1551() {
        if (instance == null) {
            instance = new class_310();
        }
        return instance;
    }

    /** Replaces the instance with a fresh one (for tests). */
    public static synchronized void standinReset() {
        instance = new class_310();
    }

    /** setScreen: the old screen is told it is removed, the new one is sized and initialised. */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null && screen != old) {
            old.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            field_1729.method_1610();
            screen.method_25423(this, window.method_4486(), window.method_4502());
        } else {
            field_1729.method_1612();
        }
    }

    /** getWindow */
    public class_1041 method_22683() {
        return window;
    }

    /** getResourceManager */
    public class_3300 method_1478() {
        return resourceManager;
    }

    /** getCurrentServerEntry */
    public class_642 method_1558() {
        return standinServerEntry;
    }

    /** getLoadedEntityModels */
    public class_5599 method_31974() {
        return new class_5599();
    }

    /** Queues the task; it runs on the client thread at standinRunTasks() (end of each tick). */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, including any queued while running, until none is left. */
    public void standinRunTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** One client tick: the end-of-tick listeners run, then the queued tasks. */
    public void standinTick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        standinRunTasks();
    }
}
