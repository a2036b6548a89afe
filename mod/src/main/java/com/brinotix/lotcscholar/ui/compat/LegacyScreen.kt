package com.brinotix.lotcscholar.ui.compat

import com.brinotix.lotcscholar.ui.anim.Easing
import kotlin.ranges.coerceIn
import net.minecraft.class_11905
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_11910
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_3675
import net.minecraft.class_437

/**
 * Base screen that routes the event-object input callbacks to primitive-argument methods
 * (`keyPressed`, `charTyped`, `mouseClicked`, `mouseReleased`, `mouseDragged`) so subclasses
 * can override those, and records when the screen first opened for the open fade wash.
 */
abstract class LegacyScreen(title: class_2561) : class_437(title) {
    protected var openFadeStartedAt: Long = 0L
        private set

    override fun method_25426() {
        super.method_25426()
        // Only the first init stamps the time; later init calls keep it, so the wash does not
        // replay. Zero means the screen has not opened yet.
        if (openFadeStartedAt == 0L) openFadeStartedAt = System.currentTimeMillis()
    }

    /** Darkens the whole screen right after opening, fading out over 180 ms. */
    protected fun drawOpenFadeWash(dc: class_332) {
        val progress = Easing.progress(openFadeStartedAt, 180L)
        val eased = Easing.easeOutCubic(progress)
        // Once the fade is over, nothing is drawn.
        if (eased >= 1f) return
        // For example, eased 0.5 gives alpha 127, a half-opaque black. The clamp keeps the value
        // to one byte before the shift.
        val alpha = ((1f - eased) * 255).toInt().coerceIn(0, 255)
        if (alpha == 0) return
        // Only the alpha byte is set, so the colour is black at that opacity.
        dc.method_25294(0, 0, field_22789, field_22790, (alpha shl 24))
    }

    // ------------- Primitive-argument input methods -------------
    // Subclasses override these. The defaults pack the arguments back into event objects
    // and hand them to the base screen's handlers.

    open fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean =
        super.method_25404(class_11908(keyCode, scanCode, modifiers))

    /**
     * Calls the primitive method. Its default builds a new event and hands it to the base handler,
     * so a subclass that does not override it still gets base behaviour without looping back here.
     */
    override fun method_25404(input: class_11908): Boolean =
        keyPressed(input.comp_4795(), input.comp_4796(), input.comp_4797())

    open fun charTyped(chr: Char, modifiers: Int): Boolean =
        super.method_25400(class_11905(chr.code, modifiers))

    /**
     * A code point that does not fit in one Char is passed on as its two surrogate Chars, one
     * call each.
     */
    override fun method_25400(input: class_11905): Boolean =
        Character.toChars(input.comp_4793()).map { charTyped(it, input.comp_4794()) }.any { it }

    open fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean =
        super.method_25402(class_11909(mouseX, mouseY, class_11910(button, 0)), false)

    /**
     * The doubled flag is not passed on; the default mouseClicked always hands false to the base
     * handler.
     */
    override fun method_25402(click: class_11909, doubled: Boolean): Boolean =
        mouseClicked(click.comp_4798(), click.comp_4799(), click.method_74245())

    open fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean =
        super.method_25406(class_11909(mouseX, mouseY, class_11910(button, 0)))

    override fun method_25406(click: class_11909): Boolean =
        mouseReleased(click.comp_4798(), click.comp_4799(), click.method_74245())

    open fun mouseDragged(
        mouseX: Double, mouseY: Double, button: Int,
        deltaX: Double, deltaY: Double,
    ): Boolean =
        super.method_25403(class_11909(mouseX, mouseY, class_11910(button, 0)), deltaX, deltaY)

    override fun method_25403(click: class_11909, offsetX: Double, offsetY: Double): Boolean =
        mouseDragged(click.comp_4798(), click.comp_4799(), click.method_74245(), offsetX, offsetY)

    // Modifier checks read the left/right key state from the client window;
    // they return false when there is no client.
    protected fun hasShiftDownCompat(): Boolean {
        // Returns false when there is no client.
        val c: class_310 = field_22787 ?: return false
        val w = c.method_22683()
        return class_3675.method_15987(w, 340) || class_3675.method_15987(w, 344)
    }

    protected fun hasAltDownCompat(): Boolean {
        val c: class_310 = field_22787 ?: return false
        val w = c.method_22683()
        return class_3675.method_15987(w, 342) || class_3675.method_15987(w, 346)
    }

    protected fun hasControlDownCompat(): Boolean {
        val c: class_310 = field_22787 ?: return false
        val w = c.method_22683()
        return class_3675.method_15987(w, 341) || class_3675.method_15987(w, 345)
    }
}
