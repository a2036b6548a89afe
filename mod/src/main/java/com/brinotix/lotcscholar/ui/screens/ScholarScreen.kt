package com.brinotix.lotcscholar.ui.screens

import com.brinotix.lotcscholar.core.BuildInfo
import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.ui.anim.Easing
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import com.brinotix.lotcscholar.ui.layout.ScreenLayout
import com.brinotix.lotcscholar.ui.widgets.FocusState
import com.brinotix.lotcscholar.ui.widgets.HeaderBarWidget
import com.brinotix.lotcscholar.ui.widgets.StatusBannerWidget
import com.brinotix.lotcscholar.ui.widgets.ToastOverlay
import com.brinotix.lotcscholar.ui.widgets.WidgetBounds
import com.brinotix.lotcscholar.ui.widgets.drawPanelBackground

import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437

import org.lwjgl.glfw.GLFW

/**
 * Base every Screen extends: a header bar + sidebar + content pane, status banner,
 * and toast surfacing.
 */
abstract class ScholarScreen(
    protected val parent: class_437?,
    protected val ctx: ClientContext,
    private val screenTitle: String,
) : LegacyScreen(class_2561.method_43470(screenTitle)) {

    protected lateinit var layout: ScreenLayout
    protected val focus: FocusState = FocusState()
    protected val banner: StatusBannerWidget.BannerState = StatusBannerWidget.BannerState()
    /** Open-animation start time (0 until first init); drives the screen-open fade-in. */
    private var openedAt: Long = 0L

    /** Compute panel layout for the current window metrics. */
    protected abstract fun computeLayout(): ScreenLayout

    /** Build the screen's child widgets. */
    protected abstract fun initContent()

    override fun method_25426() {
        method_37067()
        // This is set only on the first init, so a later re-init keeps the original start and does
        // not replay the fade.
        if (openedAt == 0L) openedAt = System.currentTimeMillis()
        // Layout must be assigned before initContent, and before any render, because reading a
        // lateinit property first throws.
        layout = computeLayout()
        // At field_22789 - 22, the 18 px button's right edge sits 4 px from that edge, matching
        // the 4 px top offset.
        method_37063(class_4185.method_46430(class_2561.method_43470("X")) { method_25419() }
            .method_46434(this.field_22789 - 22, 4, 18, 18).method_46431())
        initContent()
    }

    // No background pass; the screen paints its own panels.
    override fun method_25420(dc: class_332, mx: Int, my: Int, delta: Float) {}

    /** Draw the sidebar nav. */
    protected open fun renderSidebar(dc: class_332, mx: Int, my: Int, delta: Float) {}

    /** Content pane chrome: filled surface well + inset 1px border accent. */
    protected open fun drawContentPaneChrome(dc: class_332, content: WidgetBounds) {
        dc.method_25294(content.x, content.y, content.right, content.bottom, -254487392)
        dc.method_73198(content.x, content.y, content.w, content.h, -4671366)
    }

    protected abstract fun renderContent(dc: class_332, mx: Int, my: Int, delta: Float)

    override fun method_25394(dc: class_332, mx: Int, my: Int, delta: Float) {
        HeaderBarWidget.render(dc, this.field_22793, layout.header, screenTitle)
        // With no sidebar, its background, clip and renderSidebar are all skipped.
        layout.sidebar?.let { side ->
            dc.drawPanelBackground(side.x, side.y, side.w, side.h)
            val inset = 1
            dc.method_44379(side.x + inset, side.y + inset, side.right - inset, side.bottom - inset)
            renderSidebar(dc, mx, my, delta)
            dc.method_44380()
        }
        // Content pane → filled surface
        // well + inset border, BEFORE super widget pass so the screen's buttons
        // composite on top.
        drawContentPaneChrome(dc, layout.content)
        // Inset the scissor by the border's 1px on each side so the content
        // can't paint over the content-well border that
        // drawContentPaneChrome drew above.
        val content = layout.content
        // With a 200 px wide pane, the clip spans 198 px, from x + 1 to right - 1.
        val inset = 1
        dc.method_44379(
            content.x + inset, content.y + inset,
            content.right - inset, content.bottom - inset,
        )
        renderContent(dc, mx, my, delta)
        dc.method_44380()
        // Version stamp, bottom-left of the content body.
        // Drawn above the screen-specific content but below the banner/toasts.
        dc.method_27535(this.field_22793, class_2561.method_43470(BuildInfo.DISPLAY_VERSION), content.x + 8, content.bottom - 12, -1521590)
        // Toasts/banner, drawn above the panel.
        val current = ctx.notification.current()
        // A live notification replaces the status banner, so only one of them is drawn per frame.
        if (current != null) {
            ToastOverlay.render(
                dc, this.field_22793, this.field_22789, layout.footer.y,
                ToastOverlay.Toast(current.message, current.isError, current.expiresAt, current.createdAt),
                ctx.config.current.ui.reducedMotion,
            )
        } else {
            StatusBannerWidget.render(dc, this.field_22793, this.field_22789, layout.footer.y, banner)
        }
        // The super pass runs after the chrome so the buttons sit on it, and before the veil so
        // the fade covers them too.
        super.method_25394(dc, mx, my, delta)
        // Screen-open fade: overlay a dark veil on top of the just-painted screen and
        // fade it out over 180ms, so the screen appears to fade in.
        // Reduced-motion: no veil; widgets show immediately.
        if (!ctx.config.current.ui.reducedMotion) {
            val a = Easing.easeOutCubic(Easing.progress(openedAt, 180L))
            if (a < 1f) {
                // At eased progress 0 the alpha is 255, and at 0.5 it truncates to 127.
                val washAlpha = ((1f - a) * 255f).toInt().coerceIn(0, 255)
                // Skipping at 0 avoids a no-op fill. Shifting by 24 leaves the low 24 bits zero,
                // so the veil is black.
                if (washAlpha > 0) dc.method_25294(0, 0, this.field_22789, this.field_22790, washAlpha shl 24)
            }
        }
    }

    override fun keyPressed(kc: Int, sc: Int, mods: Int): Boolean {
        // Returning true stops super from also acting on Escape.
        if (kc == GLFW.GLFW_KEY_ESCAPE) {
            method_25419()
            return true
        }
        return super.keyPressed(kc, sc, mods)
    }

    override fun method_25419() {
        // This returns to parent, which may be null.
        this.field_22787?.method_1507(parent)
    }

    override fun method_25421(): Boolean = false
}
