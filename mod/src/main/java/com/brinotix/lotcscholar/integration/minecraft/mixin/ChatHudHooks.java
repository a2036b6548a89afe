/*
 * Hooks into class_338 at three points, all reading shared state through
 * LotcScholarClient.INSTANCE.getContext(). At the head of method_44811 each incoming message is
 * copied into the context's chat log. At the head of method_1808, when onlyManualClear is set, a
 * clear with clearHistory true is replaced by one with false. At the tail of method_1808, every
 * clear that ran with false, including that replacement, calls requestChatHudRehydrate(40).
 */
package com.brinotix.lotcscholar.integration.minecraft.mixin;

import com.brinotix.lotcscholar.core.ClientContext;
import com.brinotix.lotcscholar.core.LotcScholarClient;

import net.minecraft.class_2561;
import net.minecraft.class_338;
import net.minecraft.class_7469;
import net.minecraft.class_7591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_338.class)
public abstract class ChatHudHooks {

    @Inject(method = "method_44811", at = @At("HEAD"))
    private void scholar_onAddMessage(class_2561 message,
                                      class_7469 signatureData,
                                      class_7591 indicator,
                                      CallbackInfo ci) {
        ClientContext ctx = LotcScholarClient.INSTANCE.getContext();
        // Checks run in order, so a null context returns before the config or chat log is touched.
        if (ctx == null || message == null) return;
        if (!ctx.getConfig().getCurrent().getChatLog().getEnabled()) return;
        // Messages that arrive while the chat log reports loading are shown but not recorded.
        if (ctx.getChatLog().isLoading()) return;
        ctx.getChatLog().add(message);
    }

    @Inject(method = "method_1808", at = @At("HEAD"), cancellable = true)
    private void scholar_preserveSentHistoryOnDisconnect(
            boolean clearHistory,
            CallbackInfo ci) {
        ClientContext ctx = LotcScholarClient.INSTANCE.getContext();
        if (ctx == null) return;
        if (!clearHistory) return;
        if (!ctx.getConfig().getCurrent().getChatLog().getOnlyManualClear()) return;

        // Keep sent-message navigation history across disconnects.
        ((class_338) (Object) this).method_1808(false);
        // The outer call is cancelled at HEAD, so its own TAIL hook does not run and only one
        // rehydrate is requested.
        ci.cancel();
    }

    @Inject(method = "method_1808", at = @At("TAIL"))
    private void scholar_onClear(boolean clearHistory,
                                 CallbackInfo ci) {
        // A clear with clearHistory true that was not replaced requests no rehydrate.
        if (!clearHistory) {
            LotcScholarClient.INSTANCE.requestChatHudRehydrate(40);
        }
    }
}
