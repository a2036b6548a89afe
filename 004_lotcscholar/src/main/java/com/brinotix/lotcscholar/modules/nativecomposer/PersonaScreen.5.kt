package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import java.lang.reflect.Field
import java.util.Optional
import java.util.function.Supplier
import kotlin.math.min
import net.minecraft.class_11903
import net.minecraft.class_12079
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_8685
import net.minecraft.class_8765

class PersonaScreen : LegacyScreen() {

    private enum class ToastTone(val icon: String, val color: Int) {
        SUCCESS("OK", 0xFF66BB55.toInt()),
        ERROR("ⓘ", 0xFFCC4444.toInt()),
        INFO("ⓘ", 0xFF9A9A70.toInt())
    }

    private val fields: MutableMap<String, class_342> = mutableMapOf()
    private val savedPersonas: MutableList<SavedPersonaSnapshot> = mutableListOf()
    private val savedSkinCache: MutableMap<String, class_8685> = mutableMapOf()
    private var selectedCardHex: String? = null
    private var activeSavedPersonaId: String? = null
    private var mouseTrackingEnabled: Boolean = false
    private var modelYaw: Float = 0f
    private var modelPitch: Float = 0f
    private var spinDirection: Int = 0
    private var spinPaused: Boolean = false
    private var lastModelTickMs: Long = System.currentTimeMillis()

    private var skinWidget: class_8765? = null
    private var skinWidgetPitchField: Field? = null
    private var skinWidgetYawField: Field? = null

    private fun computeModelControlLayout(rect: Rect): ModelControlLayout {
        val controlH = 16
        val controlY = rect.y + (rect.h - controlH) / 2
        val startX = rect.x + 8
        val gap = 3
        val minWidth = 8
        // This is floored at four minimum widths, so a very narrow rect still lays out all four
        // controls, even if they overflow it.
        val availableWidth = (rect.w - 16 - gap * 3).coerceAtLeast(minWidth * 4)

        // Each control leaves at least the minimum width for the controls after it.
        var remaining = availableWidth
        // Each control takes its share but leaves minWidth for every control after it. For rect.w
        // = 200, availableWidth = 175, which gives track 38, left 38, pause 58 and right 41,
        // summing to 175.
        val trackW = min(availableWidth * 2 / 9, remaining - minWidth * 3).coerceAtLeast(minWidth)
        remaining -= trackW
        val leftW = min(availableWidth * 2 / 9, remaining - minWidth * 2).coerceAtLeast(minWidth)
        remaining -= leftW
        val pauseW = min(availableWidth * 3 / 9, remaining - minWidth).coerceAtLeast(minWidth)
        remaining -= pauseW
        val rightW = remaining.coerceAtLeast(minWidth)

        val trackRect = Rect(startX, controlY, trackW, controlH)
        val leftRect = Rect(trackRect.x + trackRect.w + gap, controlY, leftW, controlH)
        val pauseRect = Rect(leftRect.x + leftRect.w + gap, controlY, pauseW, controlH)
        val rightRect = Rect(pauseRect.x + pauseRect.w + gap, controlY, rightW, controlH)

        return ModelControlLayout(trackRect, leftRect, pauseRect, rightRect)
    }

    private fun handleModelControlClick(mouseX: Double, mouseY: Double, ui: ViewLayout): Boolean {
        val controls = computeModelControlLayout(ui.modelControls)
        // The rects sit side by side with gaps, so at most one branch matches. Returning true
        // consumes the click.
        return when {
            controls.trackRect.contains(mouseX, mouseY) -> {
                mouseTrackingEnabled = !mouseTrackingEnabled
                pushToast(if (mouseTrackingEnabled) "Mouse tracking enabled." else "Mouse tracking disabled.", ToastTone.INFO)
                true
            }
            controls.leftRect.contains(mouseX, mouseY) -> {
                // Choosing a direction also unpauses, so one click always starts the spin.
                spinDirection = -1
                spinPaused = false
                pushToast("Spinning left.", ToastTone.INFO)
                true
            }
            controls.rightRect.contains(mouseX, mouseY) -> {
                spinDirection = 1
                spinPaused = false
                pushToast("Spinning right.", ToastTone.INFO)
                true
            }
            controls.pauseRect.contains(mouseX, mouseY) -> {
                spinPaused = !spinPaused
                pushToast(if (spinPaused) "Spin paused." else "Spin resumed.", ToastTone.INFO)
                true
            }
            else -> false
        }
    }

    private fun ensureSkinWidget() {
        // Built once. If there is no client, nothing is built and a later call retries.
        if (skinWidget != null) return
        val mc = field_22787 ?: return
        // The supplier is evaluated lazily, so skin changes show without rebuilding the widget. It
        // falls back from the persona skin, to the player skin, to the default.
        skinWidget = class_8765(90, 120, mc.method_31974(), Supplier {
            activePersonaSkin()
                ?: currentPlayerSkin()
                ?: class_11903.field_62927
        })
    }

    private fun activePersonaSkin(): class_8685? {
        val activeId = activeSavedPersonaId ?: return null
        // A cached skin wins over rebuilding from the snapshot.
        savedSkinCache[activeId]?.let { return it }
        val snapshot = savedPersonas.firstOrNull { it.id == activeId } ?: return null
        // The persona override only replaces the texture on top of the player's own skin, so
        // without a player skin this returns null and the supplier falls back.
        val base = currentPlayerSkin() ?: return null
        val textureId = parseIdentifier(snapshot.skinTextureId) ?: return null
        val skinAsset = class_12079.class_10726(textureId, textureId)
        val override = class_8685.class_11892.method_74885(Optional.of(skinAsset), Optional.empty(), Optional.empty(), Optional.empty())
        return base.method_74883(override)
    }

    private fun updateModelRotation(x: Int, y: Int, w: Int, h: Int, mouseX: Int, mouseY: Int): Float {
        val now = System.currentTimeMillis()
        // Clamped so a backwards clock jump never spins the model the wrong way.
        val delta = (now - lastModelTickMs).coerceAtLeast(0L)
        lastModelTickMs = now
        if (!spinPaused && spinDirection != 0) {
            val seconds = delta / 1000f
            // The spin rate is 16 degrees per second. For example, 500 ms gives 8 degrees.
            modelYaw += (spinDirection * seconds * 16f)
        }
        if (modelYaw > 360f || modelYaw < -360f) {
            // This is only wrapped past ±360, and % keeps the sign, so yaw stays within (-360,
            // 360).
            modelYaw %= 360f
        }

        // The mouse offset is added to the returned yaw only, so modelYaw keeps pure spin state
        // and never accumulates tracking.
        var yaw = modelYaw
        if (mouseTrackingEnabled) {
            val px = x + (w / 2f)
            val py = y + (h / 2f)
            val dx = ((mouseX - px) / (w * 0.5f)).coerceIn(-1f, 1f)
            val dy = ((mouseY - py) / (h * 0.5f)).coerceIn(-1f, 1f)
            // dy is in [-1, 1], so pitch lands in -22..6. With tracking off, modelPitch keeps its
            // last value.
            modelPitch = (-8f + dy * 14f).coerceIn(-26f, 28f)
            yaw += dx * 22f
        }

        return yaw
    }

    private fun applySkinWidgetRotation(widget: class_8765, pitch: Float, yaw: Float) {
        try {
            // Try the named field first, then the intermediary name.
            val pitchField = skinWidgetPitchField ?: run {
                val candidate = runCatching {
                    class_8765::class.java.getDeclaredField("xRotation").apply { isAccessible = true }
                }.getOrElse {
                    class_8765::class.java.getDeclaredField("field_46005").apply { isAccessible = true }
                }
                skinWidgetPitchField = candidate
                candidate
            }

            val yawField = skinWidgetYawField ?: run {
                val candidate = runCatching {
                    class_8765::class.java.getDeclaredField("yRotation").apply { isAccessible = true }
                }.getOrElse {
                    class_8765::class.java.getDeclaredField("field_46006").apply { isAccessible = true }
                }
                skinWidgetYawField = candidate
                candidate
            }

            pitchField.setFloat(widget, pitch)
            yawField.setFloat(widget, yaw)
        } catch (_: Exception) {
        }
    }

    private fun renderRpCard(dc: class_332, rpCard: Rect, mouseX: Int, mouseY: Int) {
        val player = field_22787?.field_1724?.method_7334()?.name() ?: "Unknown"
        val name = fields["persona_name"]?.method_1882()?.trim() ?: ""
        val bio = fields["persona_bio"]?.method_1882()?.trim() ?: ""
        val age = fields["persona_age"]?.method_1882()?.trim() ?: ""
        val year = fields["persona_year"]?.method_1882()?.trim() ?: ""
        val selected = selectedCardHex
        val accent = if (selected != null) NativeComposerCore.parseColor(selected, 0xFFE8C84A.toInt()) else 0xFFE8C84A.toInt()
        // The match is case-insensitive. A null selection matches nothing and shows "-".
        val colorEntry = NativeComposerCore.emoteColors.firstOrNull { it.hex.equals(selected, true) }
        val colorLabel = colorEntry?.displayName ?: "-"

        dc.method_51439(field_22793, class_2561.method_43470("RP Card"), rpCard.x + 8, rpCard.y + 8, 0xFFE8C84A.toInt(), false)
        dc.method_25294(rpCard.x + 8, rpCard.y + 20, rpCard.x + rpCard.w - 8, rpCard.y + 21, 0xFF4A4A28.toInt())

        var y = rpCard.y + 28
        val maxWidth = (rpCard.w - 20).coerceAtLeast(1)
        val lineStep = field_22793.field_2000 + 1
        // A blank persona name falls back to the account name, then to "Unknown".
        val displayName = if (name.isBlank()) player else name
        val clippedName = field_22793.method_27523(displayName, maxWidth)
        dc.method_51439(field_22793, class_2561.method_43470(clippedName), rpCard.x + 10, y, accent, false)
        y += lineStep + 1

        val meta = buildString {
            append("Card: $colorLabel")
            if (age.isNotBlank()) append(" | Age: $age")
            if (year.isNotBlank()) append(" | Y: $year")
        }
        dc.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(meta, maxWidth)), rpCard.x + 10, y, 0xFF9A9A70.toInt(), false)
        y += lineStep

        val bioText = if (bio.isBlank()) "(no bio set)" else "\"$bio\""
        val clippedBio = field_22793.method_27523(bioText, maxWidth)
        dc.method_51439(
            field_22793,
            class_2561.method_43470(clippedBio).method_27694 { style ->
                style.method_10978(true)
            },
            rpCard.x + 10,
            y,
            if (bio.isBlank()) 0xFF5A5A30.toInt() else 0xFFC8C8A0.toInt(),
            false
        )

        y += lineStep + 2
        val ctaLabel = "[Click for full scroll]"
        val ctaColor = if (rpCard.contains(mouseX, mouseY)) 0xFFE8C84A.toInt() else 0xFF9A9A70.toInt()
        dc.method_51439(field_22793, class_2561.method_43470(ctaLabel), rpCard.x + 10, y, ctaColor, false)
    }

    private fun computeRpPopupLayout(ui: ViewLayout): RpPopupLayout {
        val viewport = ui.panel
        val maxWidth = (viewport.w - 70).coerceAtLeast(180)
        val widthLimit = min(rpScrollTextureWidth, maxWidth)
        // Height is capped by the texture, by the viewport less 44, and by 1.12 times the width
        // (at least 180), keeping the scroll proportioned.
        val height = min(rpScrollTextureHeight, minOf(viewport.h - 44, (widthLimit * 1.12f).toInt().coerceAtLeast(180)))
        val width = widthLimit
        val x = viewport.x + (viewport.w - width) / 2
        val y = viewport.y + (viewport.h - height) / 2

        val footerY = y + height - rpPopupFooterBottomPadding
        val textTop = y + rpPopupTextInsetTop
        // The text area keeps at least 60 px even if that runs past the footer.
        val textBottom = (footerY - rpPopupTextBottomPadding).coerceAtLeast(textTop + 60)
        val textWidth = (width - rpPopupTextInsetLeft - rpPopupTextInsetRight).coerceAtLeast(72)
        val textHeight = (textBottom - textTop).coerceAtLeast(60)
        val textViewport = Rect(
            x + rpPopupTextInsetLeft,
            textTop,
            textWidth,
            textHeight
        )
        return RpPopupLayout(Rect(x, y, width, height), textViewport, footerY)
    }

}
