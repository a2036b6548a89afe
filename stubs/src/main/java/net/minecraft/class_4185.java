// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

/** ButtonWidget: a left click inside it calls its press action; render records "[label]" at its position. */
public class class_4185 extends class_339 {
    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** builder */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    /** onPress */
    public void method_25306() {
        onPress.onPress(this);
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        method_25306();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25303(class_310.method_1551().field_1772, "[" + method_25369().getString() + "]",
                method_46426(), method_46427(), -1);
    }

    /** PressAction */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** Builder */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** dimensions */
        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** build */
        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress);
        }
    }
}
