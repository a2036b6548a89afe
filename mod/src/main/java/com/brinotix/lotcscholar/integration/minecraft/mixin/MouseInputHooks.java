/*
 * Hooks into class_312 at the head of its button, scroll and cursor-position callbacks. Cursor
 * positions are divided by the window's method_4495 scale to get GUI coordinates. Events are then
 * routed by state: with no screen open and UI mode on they go to the HUD overlay; with class_408
 * open they go to the chat screen's overlay parts; with any other screen they are left alone.
 * Drags started by the press handlers in ChatScreenHooks are advanced here on cursor moves and
 * ended on left-button release.
 */
package com.brinotix.lotcscholar.integration.minecraft.mixin;

import com.brinotix.lotcscholar.core.ClientContext;
import com.brinotix.lotcscholar.core.LotcScholarClient;
import com.brinotix.lotcscholar.ui.overlay.WindowManager;
import com.brinotix.lotcscholar.ui.overlay.WindowState;

import kotlin.jvm.functions.Function5;

import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_408;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public abstract class MouseInputHooks {

    /**
     * Used as the cursor x and y by the button and scroll handlers.
     */
    @Shadow private double field_1795;
    @Shadow private double field_1794;

    @Inject(method = "method_1601", at = @At("HEAD"), cancellable = true)
    private void scholar_onMouseButton(long window,
                                       class_11910 input,
                                       int action,
                                       CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        ClientContext ctx = LotcScholarClient.INSTANCE.getContext();
        if (ctx == null) return;

        int button = input.comp_4801();
        double scale = client.method_22683().method_4495();
        // Coordinates are divided by the scale and truncated; for example, 645 / 2.0 gives 322.
        int mx = (int) (this.field_1795 / scale);
        int my = (int) (this.field_1794 / scale);

        // HUD mode with no screen open: left button goes to the HUD overlay.
        if (client.field_1755 == null && ctx.getInteractionMode().isUiMode()) {
            // Only a left press is offered to the overlay. It is cancelled, so the game ignores
            // it, only when the overlay consumes it.
            if (action == GLFW.GLFW_PRESS && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                boolean consumed = ctx.getHudOverlay().handleMousePress(mx, my);
                if (consumed) {
                    ci.cancel();
                }
            }

            // The release is never cancelled, so the game still receives it after the overlay ends
            // its handling.
            if (action == GLFW.GLFW_RELEASE && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                ctx.getHudOverlay().handleMouseRelease();
            }
            return;
        }

        // ChatScreen open: end any drags on left-button release.
        if (!(client.field_1755 instanceof class_408)) return;

        // A left release ends all three drags wherever the cursor is, so a drag let go outside any
        // window still stops. Chat-screen presses are not handled here; the screen's own click
        // hook receives them.
        if (action == GLFW.GLFW_RELEASE && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            ctx.getQuickChannels().endDrag();
            ctx.getDock().endDrag();
            ctx.getWindowManager().endDrag();
            return;
        }

    }

    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void scholar_onMouseScroll(long window,
                                       double horizontal,
                                       double vertical,
                                       CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        ClientContext ctx = LotcScholarClient.INSTANCE.getContext();
        if (ctx == null) return;

        double scale = client.method_22683().method_4495();
        int mx = (int) (this.field_1795 / scale);
        int my = (int) (this.field_1794 / scale);

        // HUD mode: scroll goes to the HUD overlay.
        if (client.field_1755 == null && ctx.getInteractionMode().isUiMode()) {
            // As with button presses, the scroll is cancelled only when the overlay reports it
            // consumed.
            boolean consumed = ctx.getHudOverlay().handleMouseScroll(mx, my, horizontal, vertical);
            if (consumed) {
                ci.cancel();
            }
            return;
        }

        // ChatScreen open: scroll goes to the window under the cursor.
        if (!(client.field_1755 instanceof class_408)) return;

        // The event is cancelled only when the window under the cursor has a scroll callback that
        // returns true; otherwise the chat screen scrolls as usual.
        WindowState ws = ctx.getWindowManager().windowAt(mx, my);
        if (ws != null) {
            Function5<WindowState, Integer, Integer, Double, Double, Boolean> callback =
                    ws.getDescriptor().getOnMouseScroll();
            if (callback != null && callback.invoke(ws, mx, my, horizontal, vertical)) {
                ci.cancel();
            }
        }
    }

    /**
     * This hook is not cancellable, so the game always receives cursor movement.
     */
    @Inject(method = "method_1600", at = @At("HEAD"))
    private void scholar_onCursorPos(long window,
                                     double xpos,
                                     double ypos,
                                     CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        ClientContext ctx = LotcScholarClient.INSTANCE.getContext();
        if (ctx == null) return;
        WindowManager wm = ctx.getWindowManager();

        // Returns before any scaling when no drag is active, which keeps ordinary mouse movement
        // cheap.
        if (!wm.isDragging()) return;
        double scale = client.method_22683().method_4495();
        // Uses the event's new position rather than the shadowed fields the other handlers read.
        int mx = (int) (xpos / scale);
        int my = (int) (ypos / scale);

        // HUD mode — global drag during cursor movement
        if (client.field_1755 == null && ctx.getInteractionMode().isUiMode()) {
            // Both update calls run on every move; the window manager's own state decides which
            // one has any effect.
            wm.updateDrag(mx, my);
            wm.updateResize(mx, my);
            return;
        }

        // ChatScreen open — update drag there too
        if (!(client.field_1755 instanceof class_408)) return;

        wm.updateDrag(mx, my);
        wm.updateResize(mx, my);
    }
}
