/*
 * Ties the overlay into class_408's life cycle and input. After init the shadowed text field is
 * attached to the chat bridge, and it is detached when the screen is removed. After each render
 * the dock drag is advanced, its inset is passed to the window manager, and quick channels,
 * windows, dock and dock tooltip are drawn in that order, so later parts paint over earlier ones.
 * Clicks and key presses are checked at HEAD. Any overlay hit sets the return value to true, which
 * skips the screen's own handling; a miss falls through to it.
 */
package com.brinotix.lotcscholar.integration.minecraft.mixin;

import com.brinotix.lotcscholar.core.ClientContext;
import com.brinotix.lotcscholar.core.LotcScholarClient;
import com.brinotix.lotcscholar.ui.overlay.HudDock;
import com.brinotix.lotcscholar.ui.overlay.WindowManager;
import com.brinotix.lotcscholar.ui.overlay.WindowState;

import kotlin.jvm.functions.Function4;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_408.class)
public abstract class ChatScreenHooks extends class_437 {

    /**
     * The screen's text input, handed to the chat bridge in init and released in the removal hook.
     */
    @Shadow protected class_342 field_2382;

    protected ChatScreenHooks() {
        // This constructor exists only so the class compiles against the superclass constructor;
        // Mixin does not call it.
        super(class_2561.method_43473());
    }

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void scholar_chatInit(CallbackInfo ci) {
        ClientContext ctx = LotcScholarClient.INSTANCE.getContext();
        if (ctx == null) return;
        ctx.getChatBridge().attachField(this.field_2382);
    }

    @Inject(method = "method_25432", at = @At("TAIL"))
    private void scholar_chatRemoved(CallbackInfo ci) {
        ClientContext ctx = LotcScholarClient.INSTANCE.getContext();
        if (ctx == null) return;
        ctx.getChatBridge().detachField();
    }

    @Inject(method = "method_25394", at = @At("TAIL"))
    private void scholar_chatRender(class_332 dc, int mx, int my, float delta, CallbackInfo ci) {
        ClientContext ctx = LotcScholarClient.INSTANCE.getContext();
        // The inherited field_22787 supplies both the window size and the text renderer below, so
        // nothing is drawn while it is null.
        if (ctx == null || this.field_22787 == null) return;

        WindowManager wm = ctx.getWindowManager();
        HudDock dock = ctx.getDock();

        // The drag is advanced every frame from the cursor position. Left-button release in
        // MouseInputHooks ends it.
        dock.tickDrag(mx, my, this.field_22787.method_22683().method_4486(), this.field_22787.method_22683().method_4502());
        // The inset is read after tickDrag, so windows snap against the dock's position for this
        // frame rather than the last one.
        wm.setDockHeight(dock.topInsetForSnapping());
        class_327 tr = this.field_22787.field_1772;
        ctx.getQuickChannels().render(dc, tr, mx, my);
        wm.renderAll(dc, tr, mx, my, delta, true);
        dock.render(dc, tr, mx, my);
        // The tooltip is drawn last, so it lies over windows and the dock.
        dock.renderTooltip(dc, tr, mx, my);
    }

    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void scholar_chatMouseClicked(class_11909 click, boolean doubled, CallbackInfoReturnable<Boolean> cir) {
        ClientContext ctx = LotcScholarClient.INSTANCE.getContext();
        if (ctx == null) return;

        WindowManager wm = ctx.getWindowManager();
        // Click coordinates are truncated to ints; for example, 10.7 becomes 10.
        int imx = (int) click.comp_4798();
        int imy = (int) click.comp_4799();
        int button = click.method_74245();

        // Left click: quick channels, dock, minimized windows, titlebar / resize handle
        if (button == 0) {
            // Only the left button (0) reaches these checks, and the first hit wins. Quick
            // channels come first, then a dock drag start, a dock click and minimized windows. For
            // example, a click where the dock overlaps a window goes to the dock.
            if (ctx.getQuickChannels().onMouseClick(imx, imy, button)) {
                cir.setReturnValue(true);
                return;
            }

            // beginDrag is tried before onClick, so a press that starts a drag is never also
            // handled as a dock click.
            if (ctx.getDock().beginDrag(imx, imy)) {
                cir.setReturnValue(true);
                return;
            }

            if (ctx.getDock().onClick(imx, imy)) {
                cir.setReturnValue(true);
                return;
            }

            if (wm.handleMinimizedClick(imx, imy)) {
                cir.setReturnValue(true);
                return;
            }

            // titlebar buttons (close / minimize / pin / lock)
            WindowState titleWs = wm.titleBarAt(imx, imy);
            if (titleWs != null) {
                // NONE means the click is on the titlebar but not on a button, which starts a
                // window drag.
                WindowManager.TitleButton btn = wm.titleButtonAt(titleWs, imx, imy);
                switch (btn) {
                    case CLOSE -> {
                        wm.closeWindowState(titleWs);
                        cir.setReturnValue(true);
                        return;
                    }
                    case MINIMIZE -> {
                        wm.minimizeWindowState(titleWs);
                        cir.setReturnValue(true);
                        return;
                    }
                    case PIN -> {
                        wm.togglePinState(titleWs);
                        cir.setReturnValue(true);
                        return;
                    }
                    case LOCK -> {
                        wm.toggleLockState(titleWs);
                        cir.setReturnValue(true);
                        return;
                    }
                    case NONE -> {
                        wm.beginDragState(titleWs, imx, imy);
                        cir.setReturnValue(true);
                        return;
                    }
                    // Any other value falls through to the resize-handle check and then to the
                    // content dispatch.
                    default -> {
                    }
                }
            }

            // Resize handles are checked only after the titlebar misses.
            WindowState resizeWs = wm.resizeHandleAt(imx, imy);
            if (resizeWs != null) {
                wm.beginResizeState(resizeWs, imx, imy);
                cir.setReturnValue(true);
                return;
            }
        }

        // Content area click -> bring to front + dispatch
        WindowState contentWs = wm.windowAt(imx, imy);
        // Any button reaches this point; a right click skips the titlebar and resize checks. The
        // window is raised before its callback sees the click. A click that misses every window
        // sets no return value, so the screen still handles it after focus is cleared.
        if (contentWs != null) {
            wm.bringToFrontState(contentWs);
            Function4<WindowState, Integer, Integer, Integer, Boolean> callback =
                    contentWs.getDescriptor().getOnMouseClick();
            if (callback != null) {
                boolean consumed = callback.invoke(contentWs, imx, imy, button);
                if (consumed) {
                    cir.setReturnValue(true);
                    return;
                }
            }
            // Even if no callback consumed, our area should swallow clicks
            cir.setReturnValue(true);
            return;
        }

        // Clicked outside → clear focus
        wm.clearFocus();
    }

    @Inject(method = "method_25404", at = @At("HEAD"), cancellable = true)
    private void scholar_chatKeyPressed(class_11908 input, CallbackInfoReturnable<Boolean> cir) {
        ClientContext ctx = LotcScholarClient.INSTANCE.getContext();
        if (ctx == null) return;

        // The return value is set only when a window consumes the key; otherwise the screen
        // processes the key normally.
        boolean consumed = ctx.getWindowManager().dispatchKeyPress(input.comp_4795(), input.comp_4796(), input.comp_4797());
        if (consumed) {
            cir.setReturnValue(true);
        }
    }
}
