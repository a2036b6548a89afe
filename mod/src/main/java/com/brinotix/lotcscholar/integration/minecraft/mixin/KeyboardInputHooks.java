package com.brinotix.lotcscholar.integration.minecraft.mixin;

import com.brinotix.lotcscholar.core.ClientContext;
import com.brinotix.lotcscholar.core.LotcScholarClient;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_309;
import net.minecraft.class_310;
import net.minecraft.class_408;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
public abstract class KeyboardInputHooks {

    @Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
    private void scholar_onKey(long window, int action, class_11908 input,
                               CallbackInfo ci) {
        // Key releases are ignored. Only presses and auto-repeats are dispatched.
        if (action != GLFW.GLFW_PRESS && action != GLFW.GLFW_REPEAT) return;

        // Only handle keys here while no screen is open.
        class_310 client = class_310.method_1551();
        // With a screen open, keys reach windows through the chat screen's own key hook instead.
        if (client.field_1755 != null) return;

        ClientContext ctx = LotcScholarClient.INSTANCE.getContext();
        if (ctx == null) return;

        // In HUD mode, dispatch keys to windows
        if (!ctx.getInteractionMode().isUiMode()) return;

        // A consumed key is cancelled so the game does not act on it as well. So is a key that
        // types a character while a window that takes typing has focus: the character goes there.
        boolean consumed = ctx.getWindowManager().dispatchKeyPress(
                input.comp_4795(), input.comp_4796(), input.comp_4797());
        boolean typing = input.comp_4795() >= GLFW.GLFW_KEY_SPACE && input.comp_4795() <= GLFW.GLFW_KEY_GRAVE_ACCENT
                && ctx.getWindowManager().focusedTakesChars();
        if (consumed || typing) {
            ci.cancel();
        }
    }

    @Inject(method = "method_1457", at = @At("HEAD"), cancellable = true)
    private void scholar_onChar(long window, class_11905 input,
                                CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // A code point that does not fit in one char is passed on as its two surrogate chars.
        char[] typed = Character.toChars(input.comp_4793());
        int modifiers = input.comp_4794();

        ClientContext ctx = LotcScholarClient.INSTANCE.getContext();
        if (ctx == null) return;

        // In HUD mode (no screen open), forward char input to windows
        if (client.field_1755 == null) {
            if (!ctx.getInteractionMode().isUiMode()) return;
            // A consumed character is cancelled so the game does not act on it as well.
            boolean consumed = false;
            for (char c : typed) consumed |= ctx.getWindowManager().dispatchCharTyped(c, modifiers);
            if (consumed) {
                ci.cancel();
            }
            return;
        }

        // ChatScreen char input is also routed here
        if (!(client.field_1755 instanceof class_408)) return;

        // Characters go to windows before the chat input field. A consumed character never reaches
        // the field.
        boolean consumed = false;
        for (char c : typed) consumed |= ctx.getWindowManager().dispatchCharTyped(c, modifiers);
        if (consumed) {
            ci.cancel();
        }
    }
}
