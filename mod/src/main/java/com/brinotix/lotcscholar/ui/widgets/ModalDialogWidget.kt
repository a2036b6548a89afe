/*
 * Draws a centred modal dialog over a full-screen backdrop and hit-tests clicks against it. A
 * `ModalSpec` describes the dialog, and both `render` and `handleClick` lay it out from the spec
 * and the screen size. The layout is recomputed on every call, so the two methods must use the
 * same geometry. `render` draws the backdrop, frame, title bar, the caller's content and the
 * button row, in that order. `handleClick` returns a `ClickResult` that tells the caller which
 * button was hit, whether the backdrop was clicked and whether the dialog should close.
 */
package com.brinotix.lotcscholar.ui.widgets

import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332

/**
 * `ModalDialogWidget` — a centred modal frame over a dimmed backdrop, with a
 * title bar, optional custom content and a row of buttons along the bottom.
 */
class ModalDialogWidget : ScholarWidget {
    override val widgetType = "ModalDialog"

    /**
     * Neither method here calls `action`; `handleClick` returns the whole button in `ClickResult`.
     * `primary` only changes the background colours `render` picks.
     */
    data class ModalButton(val label: String, val action: () -> Unit, val primary: Boolean = false)

    /**
     * Only `handleClick` reads `cancelable`. `contentRenderer` receives the content area as x, y,
     * width and height.
     */
    data class ModalSpec(
        val title: String,
        val width: Int = 280,
        val height: Int = 180,
        val cancelable: Boolean = true,
        val buttons: List<ModalButton> = emptyList(),
        val contentRenderer: ((class_332, Int, Int, Int, Int) -> Unit)? = null,
    )

    companion object {
        private const val TITLE_H = 24
        private const val BUTTON_H = 18
        private const val BUTTON_W = 80
        private const val BUTTON_GAP = 8
        private const val BACKDROP_COLOR = -2013265920

        fun render(
            dc: class_332, tr: class_327,
            screenW: Int, screenH: Int,
            spec: ModalSpec,
            mx: Int, my: Int,
        ) {
            // Integer division centres the frame; for a screen 854 wide and the default width of
            // 280, px = 574 / 2 = 287.
            val px = (screenW - spec.width) / 2
            val py = (screenH - spec.height) / 2

            // Backdrop.
            dc.method_25294(0, 0, screenW, screenH, BACKDROP_COLOR)
            // Frame.
            dc.method_25294(px, py, px + spec.width, py + spec.height, -15066614)
            dc.method_73198(px, py, spec.width, spec.height, -4671366)

            // Title bar.
            dc.method_25294(px + 1, py + 1, px + spec.width - 1, py + TITLE_H, -13750760)
            dc.method_27534(
                tr,
                class_2561.method_43470(spec.title),
                px + spec.width / 2,
                py + 8,
                -1521590,
            )
            dc.method_25294(px + 4, py + TITLE_H, px + spec.width - 4, py + TITLE_H + 1, -9737419)

            // Content area.
            val contentY = py + TITLE_H + 4
            // The content area sits between the title bar and the button row; with the default
            // height of 180 it is 180 - 24 - 18 - 16 = 122 tall, starting 28 below py.
            val contentH = spec.height - TITLE_H - BUTTON_H - 16
            spec.contentRenderer?.invoke(dc, px + 8, contentY, spec.width - 16, contentH)

            // Buttons row at bottom of frame.
            val totalBtnW = spec.buttons.size * BUTTON_W + (spec.buttons.size - 1) * BUTTON_GAP
            // With two buttons the row is 2 * 80 + 8 = 168 wide, so it starts 56 in from px on a
            // 280-wide frame. With no buttons the total is -8, but the loop never runs.
            var btnX = px + (spec.width - totalBtnW) / 2
            val btnY = py + spec.height - BUTTON_H - 8
            for (btn in spec.buttons) {
                // The hover test uses half-open ranges, matching the bounds checks in
                // `handleClick`.
                val hovered = mx in btnX until (btnX + BUTTON_W) && my in btnY until (btnY + BUTTON_H)
                // Hover takes precedence over the plain colours, and primary buttons get their own
                // colour in both the hovered and the idle state.
                val bg = when {
                    hovered && btn.primary -> -4671366
                    hovered -> -12763874
                    btn.primary -> -9737419
                    else -> -13750760
                }
                dc.method_25294(btnX, btnY, btnX + BUTTON_W, btnY + BUTTON_H, bg)
                dc.method_73198(btnX, btnY, BUTTON_W, BUTTON_H, -9737419)
                dc.method_27534(
                    tr, class_2561.method_43470(btn.label),
                    btnX + BUTTON_W / 2, btnY + (BUTTON_H - 8) / 2,
                    -3618656,
                )
                btnX += BUTTON_W + BUTTON_GAP
            }
        }

        /**
         * Hit-tests a click against the modal: a button, the frame itself
         * (swallowed without action) or the backdrop outside the frame.
         */
        fun handleClick(
            screenW: Int, screenH: Int,
            spec: ModalSpec,
            mx: Double, my: Double,
        ): ClickResult {
            // This geometry duplicates `render`, so any change to sizes or spacing must be made in
            // both places or clicks will miss the drawn buttons.
            val px = (screenW - spec.width) / 2
            val py = (screenH - spec.height) / 2
            val totalBtnW = spec.buttons.size * BUTTON_W + (spec.buttons.size - 1) * BUTTON_GAP
            var btnX = px + (spec.width - totalBtnW) / 2
            val btnY = py + spec.height - BUTTON_H - 8
            // Buttons are tested first because they lie inside the frame, which would otherwise
            // swallow the click.
            for (btn in spec.buttons) {
                if (mx >= btnX && mx < btnX + BUTTON_W &&
                    my >= btnY && my < btnY + BUTTON_H
                ) {
                    return ClickResult(button = btn)
                }
                btnX += BUTTON_W + BUTTON_GAP
            }
            // Click inside modal frame: swallow but no action.
            if (mx >= px && mx < px + spec.width &&
                my >= py && my < py + spec.height
            ) return ClickResult(consumed = true)
            // Outside the modal: report a backdrop click if cancelable, else swallow it.
            return if (spec.cancelable) ClickResult(clickedBackdrop = true) else ClickResult(consumed = true)
        }

        /**
         * At most one of these outcomes is set by `handleClick`.
         */
        data class ClickResult(
            val button: ModalButton? = null,
            val clickedBackdrop: Boolean = false,
            val consumed: Boolean = false,
        ) {
            /**
             * A frame click that is only consumed does not close the dialog, and neither does a
             * backdrop click on a non-cancelable dialog.
             */
            val shouldClose: Boolean get() = button != null || clickedBackdrop
        }
    }
}
