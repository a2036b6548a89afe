/*
 * Passes the plain text of overlay messages that the in-game HUD receives to the quick channels,
 * before the HUD's own handling runs.
 */
package com.brinotix.lotcscholar.integration.minecraft.mixin;

import com.brinotix.lotcscholar.core.ClientContext;
import com.brinotix.lotcscholar.core.LotcScholarClient;

import net.minecraft.class_2561;
import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class InGameHudHooks {

    /**
     * This does not cancel, so the overlay message still displays. Quick channels see only its
     * plain string form.
     */
    @Inject(method = "method_1758", at = @At("HEAD"))
    private void scholar_onOverlayMessage(class_2561 message,
                                          boolean tinted,
                                          CallbackInfo ci) {
        ClientContext ctx = LotcScholarClient.INSTANCE.getContext();
        // With no client context yet, or a null message, nothing is forwarded and the HUD handles
        // the message alone.
        if (ctx == null || message == null) return;
        ctx.getQuickChannels().handleOverlayMessage(message.getString());
    }
}
