// Stand-in for the host (Minecraft with Fabric) for running the mod here: not the host's code.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11910;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_408;

/**
 * Starts the client with the mod, then plays the commands read from standard input, one a line:
 * key NAME|code, ctrl KEY, type TEXT, click X Y [BUTTON], drag X1 Y1 X2 Y2, scroll X Y AMOUNT, tick [N], render,
 * chat TEXT, openchat, join [ADDRESS], leave, book, clipboard, screen, quit. Coordinates are GUI coordinates.
 */
public final class ExampleHost {
    private static final int RELEASE = 0;
    private static final int PRESS = 1;
    private static final int MOD_CONTROL = 2;
    private static Map<String, Integer> keyCodes;
    /** How many chat HUD lines a render has printed so far. */
    private static int chatShown;

    private ExampleHost() {
    }

    public static void main(String[] args) throws IOException {
        Host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            int space = line.indexOf(' ');
            String cmd = space < 0 ? line : line.substring(0, space);
            String rest = space < 0 ? "" : line.substring(space + 1);
            if (cmd.equals("quit")) break;
            try {
                run(cmd, rest, rest.isEmpty() ? new String[0] : rest.split("\\s+"));
            } catch (Exception | LinkageError e) {
                System.out.println("  ! " + e);
            }
        }
        Host.stop();
        System.exit(0);
    }

    private static void run(String cmd, String rest, String[] args) {
        class_310 client = class_310.method_1551();
        long window = client.method_22683().method_4490();
        switch (cmd) {
            case "key" -> key(client, keyCode(args[0]), 0);
            case "ctrl" -> key(client, keyCode(args[0]), MOD_CONTROL);
            case "type" -> rest.codePoints().forEach(c -> client.field_1774.method_1457(window, new class_11905(c, 0)));
            case "click" -> {
                move(client, args[0], args[1]);
                class_11910 button = new class_11910(args.length > 2 ? Integer.parseInt(args[2]) : 0, 0);
                client.field_1729.method_1601(window, button, PRESS);
                client.field_1729.method_1601(window, button, RELEASE);
            }
            case "drag" -> {
                class_11910 button = new class_11910(0, 0);
                move(client, args[0], args[1]);
                client.field_1729.method_1601(window, button, PRESS);
                move(client, args[2], args[3]);
                client.field_1729.method_1601(window, button, RELEASE);
            }
            case "scroll" -> {
                move(client, args[0], args[1]);
                client.field_1729.method_1598(window, 0, Double.parseDouble(args[2]));
            }
            case "tick" -> {
                int n = args.length > 0 ? Integer.parseInt(args[0]) : 1;
                // Paced like the host's 20 ticks a second, so the mod's clock-throttled work (backend polls) runs.
                for (int i = 0; i < n; i++) { Host.tick(); java.util.concurrent.locks.LockSupport.parkNanos(50_000_000L); }
                if (n > 1) System.out.println("  (" + n + " ticks)");
            }
            case "render" -> {
                Host.render().forEach(text -> System.out.println("  | " + text));
                java.util.List<class_2561> chat = client.field_1705.method_1743().standinLines;
                chat.subList(Math.min(chatShown, chat.size()), chat.size()).forEach(l -> System.out.println("  chat: " + l.getString()));
                chatShown = chat.size();
            }
            case "chat" -> client.field_1705.method_1743().method_1812(class_2561.method_43470(rest));
            case "openchat" -> client.method_1507(new class_408(""));
            case "join" -> Host.join(args.length > 0 ? args[0] : "localhost");
            case "leave" -> Host.leave();
            case "book" -> {
                if (client.field_1724 == null) throw new IllegalStateException("no player: join first");
                client.field_1724.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8674));
            }
            case "clipboard" -> System.out.println("  clipboard: " + client.field_1774.method_1460());
            case "screen" -> System.out.println("  screen: "
                    + (client.field_1755 == null ? "none" : client.field_1755.getClass().getName()));
            default -> System.out.println("  ? unknown command");
        }
    }

    private static void key(class_310 client, int code, int modifiers) {
        long window = client.method_22683().method_4490();
        // With Ctrl in the modifiers, Left Ctrl is held down meanwhile (what isKeyPressed reports).
        if ((modifiers & MOD_CONTROL) != 0) net.minecraft.class_3675.standinHeldKeys.add(341);
        client.field_1774.method_1466(window, PRESS, new class_11908(code, 0, modifiers));
        client.field_1774.method_1466(window, RELEASE, new class_11908(code, 0, modifiers));
        if ((modifiers & MOD_CONTROL) != 0) net.minecraft.class_3675.standinHeldKeys.remove(341);
    }

    /** Moves the cursor to GUI coordinates (the mouse takes raw window coordinates). */
    private static void move(class_310 client, String x, String y) {
        double scale = client.method_22683().method_4495();
        client.field_1729.method_1600(client.method_22683().method_4490(),
                Double.parseDouble(x) * scale, Double.parseDouble(y) * scale);
    }

    /**
     * GLFW_KEY_NAME, or a number taken as the code. The constants are read from GLFW's class file: loading the
     * class would need the GLFW native library.
     */
    private static int keyCode(String name) {
        if (keyCodes == null) {
            keyCodes = new HashMap<>();
            try (InputStream in = ClassLoader.getSystemResourceAsStream("org/lwjgl/glfw/GLFW.class")) {
                ClassNode glfw = new ClassNode();
                new ClassReader(in).accept(glfw, ClassReader.SKIP_CODE);
                for (FieldNode field : glfw.fields) {
                    if (field.name.startsWith("GLFW_KEY_") && field.value instanceof Integer code) {
                        keyCodes.put(field.name.substring("GLFW_KEY_".length()), code);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        Integer code = keyCodes.get(name.toUpperCase());
        return code != null ? code : Integer.parseInt(name);
    }
}
