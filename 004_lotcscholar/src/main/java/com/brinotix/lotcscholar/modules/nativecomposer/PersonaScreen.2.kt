package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import com.brinotix.lotcscholar.ui.widgets.TabButton
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_437
import net.minecraft.class_7532
import net.minecraft.class_8685

class PersonaScreen(
    context: ClientContext,
    private val parent: class_437?
) : LegacyScreen(class_2561.method_43470("Example Mod - Persona Screen")) {

    private enum class PersonaTab(val label: String) {
        PERSONA("Persona"),
        PROFILE("Profile"),
        CUSTOM_TAGS("Custom Tags")
    }

    private enum class ToastTone(val icon: String, val color: Int) {
        SUCCESS("OK", -10044587),
        ERROR("\u24d8", -3390396),
        INFO("\u24d8", -6645136)
    }

    private val context = context

    private var formScrollPx = 0

    private var draggingFormScrollbar = false

    private var formScrollbarGrabOffsetY = 0

    private var rpPopupOpen = false

    private var rpPopupPageIndex = 0

    private var deleteConfirmOpen = false

    private var deleteConfirmPersonaId: String? = null

    private val savedPersonas = mutableListOf<SavedPersonaSnapshot>()

    private val savedSkinCache = mutableMapOf<String, class_8685>()

    private var activeSavedPersonaId: String? = null

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        if (button == 0 && draggingFormScrollbar) {
            val ui = computeViewLayout()
            val formLayout = computeFormLayout(ui)
            val metrics = computeScrollbarMetrics(formLayout)
            if (metrics != null) {
                // The grab offset keeps the point where the thumb was grabbed under the cursor, so
                // the thumb does not jump its top edge to the pointer.
                val rawThumbTop = mouseY.toInt() - metrics.track.y - formScrollbarGrabOffsetY
                val thumbTop = rawThumbTop.coerceIn(0, metrics.maxThumbTravel)
                // Zero travel means the thumb fills the track, and the guard avoids dividing by
                // zero. Otherwise the thumb offset maps linearly: travel 100, scrollMax 300,
                // thumbTop 50 gives 150 px.
                formScrollPx = if (metrics.maxThumbTravel == 0) {
                    0
                } else {
                    (thumbTop * metrics.scrollMax / metrics.maxThumbTravel).coerceIn(0, metrics.scrollMax)
                }
                return true
            }
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0) {
            draggingFormScrollbar = false
        }
        return super.mouseReleased(mouseX, mouseY, button)
    }

    override fun method_25401(mouseX: Double, mouseY: Double, hAmount: Double, vAmount: Double): Boolean {
        val ui = computeViewLayout()
        if (rpPopupOpen) {
            val popup = computeRpPopupLayout(ui)
            if (popup.rect.contains(mouseX, mouseY)) {
                val pages = computeRpPopupPages(popup)
                // An empty page list would give -1. coerceIn throws when the maximum is below the
                // minimum, so the floor of 0 is needed.
                val maxPage = (pages.size - 1).coerceAtLeast(0)
                // A positive vAmount (wheel up) moves to an earlier page. toInt truncates, so
                // fractional wheel steps below 1.0 do not turn the page.
                rpPopupPageIndex = (rpPopupPageIndex - vAmount.toInt()).coerceIn(0, maxPage)
                return true
            }
        }
        // The popup takes the wheel only while the cursor is inside it. Elsewhere the form scrolls
        // if the cursor is over the form area.
        if (!ui.formArea.contains(mouseX, mouseY)) {
            return super.method_25401(mouseX, mouseY, hAmount, vAmount)
        }
        val formLayout = computeFormLayout(ui)
        if (formLayout.scrollMax > 0) {
            // Each wheel notch moves 18 px. vAmount 1.0 scrolls 18 px toward the top, and the
            // result is clamped to [0, scrollMax].
            formScrollPx = (formScrollPx - (vAmount * 18.0).toInt()).coerceIn(0, formLayout.scrollMax)
            return true
        }
        return super.method_25401(mouseX, mouseY, hAmount, vAmount)
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // 256 is the Escape key
        if (keyCode == 256) {
            // Escape dismisses the delete confirmation first. Only a second press leaves the
            // screen.
            if (deleteConfirmOpen) {
                closeDeletePersonaConfirm()
                return true
            }
            method_25419()
            return true
        }

        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    override fun charTyped(chr: Char, modifiers: Int): Boolean {
        return super.charTyped(chr, modifiers)
    }



    override fun method_25419() {
        // Drafts are saved before the switch back to the parent screen. method_25432 also saves
        // them, so both exit paths keep the draft.
        persistDraftState()
        field_22787?.method_1507(parent)
    }

    override fun method_25432() {
        persistDraftState()
        super.method_25432()
    }

    override fun method_25421(): Boolean {
        return false
    }

    private fun drawChrome(dc: class_332, ui: ViewLayout) {
        dc.method_25294(ui.panel.x, ui.panel.y, ui.panel.x + ui.panel.w, ui.panel.y + ui.panel.h, withAlpha(-254487392, 120))
        dc.method_25294(ui.panel.x, ui.panel.y, ui.panel.x + ui.panel.w, ui.titleRuleY + 8, -13750760)
        dc.method_73198(ui.panel.x, ui.panel.y, ui.panel.w, ui.panel.h, -4671366)

        // The 16 px covers the 8 px inset on each side. The floor of 1 keeps a non-positive width
        // away from the trim call.
        val title = field_22793.method_27523("Character Creator", (ui.panel.w - 16).coerceAtLeast(1))
        dc.method_51439(field_22793, class_2561.method_43470(title), ui.panel.x + 8, ui.panel.y + 5, -1521590, false)
        dc.method_25294(ui.panel.x + 8, ui.titleRuleY, ui.panel.x + ui.panel.w - 8, ui.titleRuleY + 1, -4671366)

        fillPanel(dc, ui.leftNav, -15066614, -11908568)
        fillPanel(dc, ui.formArea, -14013932, -11908568)
        fillPanel(dc, ui.rightRail, -14013932, -11908568)
    }

    private fun renderHeaderPersonaControls(dc: class_332, ui: ViewLayout, mouseX: Double, mouseY: Double) {
        val layout = computeHeaderPersonaLayout(ui)
        for ((snapshot, rect) in layout.tabs) {
            dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, -253171512)
            val hovered = rect.contains(mouseX, mouseY)
            val cachedSkin = savedSkinCache[snapshot.id]
            // The saved texture is only tried when there is no cached skin. The fallback order is
            // cached skin, then saved texture, then the live player skin, then the name's first
            // letter, then "?".
            val drewSavedTexture = if (cachedSkin == null) {
                drawSavedHeadTexture(dc, snapshot.skinTextureId, rect.x + 1, rect.y + 1, rect.w - 2)
            } else {
                false
            }
            if (cachedSkin != null) {
                class_7532.method_52722(dc, cachedSkin, rect.x + 1, rect.y + 1, rect.w - 2)
            } else if (!drewSavedTexture) {
                val liveSkin = currentPlayerSkin()
                if (liveSkin != null) {
                    class_7532.method_52722(dc, liveSkin, rect.x + 1, rect.y + 1, rect.w - 2)
                } else {
                    val character = snapshotDisplayName(snapshot).firstOrNull()
                    val fallback = character?.uppercaseChar()?.toString() ?: "?"
                    val tx = rect.x + (rect.w - field_22793.method_1727(fallback)) / 2
                    val ty = rect.y + (rect.h - field_22793.field_2000) / 2
                    dc.method_51439(field_22793, class_2561.method_43470(fallback), tx, ty, -10855888, false)
                }
            }
            // The active persona's border wins over the hover highlight.
            val border = when {
                snapshot.id == activeSavedPersonaId -> -4671366
                hovered -> -9737419
                else -> -11908568
            }
            dc.method_73198(rect.x, rect.y, rect.w, rect.h, border)
        }
    }

    private fun computeHeaderPersonaLayout(ui: ViewLayout): HeaderPersonaLayout {
        val minX = ui.rightRail.x + 8
        val maxX = ui.panel.x + ui.panel.w - 8
        val tabSize = 14
        val tabGap = 2
        val y = ui.panel.y + 6
        val maxTabs = 20

        // Newest personas first, placed from the right edge leftwards
        val tabs = mutableListOf<Pair<SavedPersonaSnapshot, Rect>>()
        var rightEdge = maxX
        // Each tab takes 16 px (14 plus a 2 px gap). Placement stops at the first tab that would
        // cross minX, so older personas beyond the available width are not shown even when there
        // are fewer than 20.
        for (snapshot in savedPersonas.asReversed().take(maxTabs)) {
            val x = rightEdge - tabSize
            if (x < minX) {
                break
            }
            tabs += snapshot to Rect(x, y, tabSize, tabSize)
            rightEdge = x - tabGap
        }
        return HeaderPersonaLayout(tabs)
    }

    private fun handleHeaderPersonaClick(mouseX: Double, mouseY: Double, ui: ViewLayout): Boolean {
        // The same layout as in rendering is used, so click targets match the drawn tabs.
        val layout = computeHeaderPersonaLayout(ui)
        val pair = layout.tabs.firstOrNull { it.second.contains(mouseX, mouseY) }
        if (pair != null) {
            loadPersonaSnapshot(pair.first.id)
            return true
        }
        return false
    }

    private fun renderPersonaActionControls(dc: class_332, ui: ViewLayout, mouseX: Double, mouseY: Double) {
        val actions = computePersonaActionLayout(ui)
        val reducedMotion = context.config.current.ui.reducedMotion
        // Shows "none" both when nothing is selected and when the active id no longer matches a
        // saved persona.
        val activeName = activeSavedPersonaId
            ?.let { id -> savedPersonas.firstOrNull { it.id == id } }
            ?.let { snapshotDisplayName(it) }
            ?: "none"
        val activeText = "Active: $activeName"
        val activeMaxWidth = (ui.leftNav.w - 12).coerceAtLeast(1)
        val activeTextRect = Rect(actions.titleX, actions.titleY + 9, activeMaxWidth, field_22793.field_2000)
        val activeAnimatedRaw = resolveOneShotTypewriter(
            key = "persona-active-slot",
            text = activeText,
            active = activeTextRect.contains(mouseX, mouseY),
            reducedMotion = reducedMotion
        )
        val activeAnimated = fitTextFromEnd(activeAnimatedRaw, activeMaxWidth)
        dc.method_51439(field_22793, class_2561.method_43470("Persona Slots"), actions.titleX, actions.titleY, -6645136, false)
        dc.method_51439(field_22793, class_2561.method_43470(activeAnimated), actions.titleX, actions.titleY + 9, -10855888, false)

        TabButton.render(
            dc,
            field_22793,
            actions.saveRect.x,
            actions.saveRect.y,
            actions.saveRect.w,
            actions.saveRect.h,
            "Save Persona",
            active = false,
            hovered = actions.saveRect.contains(mouseX, mouseY),
            typewriter = true,
            typewriterKey = "persona-save-persona-button",
            reducedMotion = reducedMotion
        )
        TabButton.render(dc, field_22793, actions.saveNewRect.x, actions.saveNewRect.y, actions.saveNewRect.w, actions.saveNewRect.h, "Save New", false, actions.saveNewRect.contains(mouseX, mouseY))
        TabButton.render(dc, field_22793, actions.saveSkinRect.x, actions.saveSkinRect.y, actions.saveSkinRect.w, actions.saveSkinRect.h, "Save Skin", false, actions.saveSkinRect.contains(mouseX, mouseY))
        TabButton.render(
            dc,
            field_22793,
            actions.deleteRect.x,
            actions.deleteRect.y,
            actions.deleteRect.w,
            actions.deleteRect.h,
            "Delete Persona",
            active = false,
            hovered = actions.deleteRect.contains(mouseX, mouseY),
            typewriter = true,
            typewriterKey = "persona-delete-persona-button",
            reducedMotion = reducedMotion
        )
    }

    private fun computePersonaActionLayout(ui: ViewLayout): PersonaActionLayout {
        val x = ui.leftNav.x + 6
        val w = (ui.leftNav.w - 12).coerceAtLeast(64)
        val buttonH = 16
        val gap = 4
        val tabsBottomY = leftNavTabsBottomY(ui)
        // This is four 16 px buttons, three 4 px gaps and 26 px for the two text lines: 64 + 12 +
        // 26 = 102.
        val actionBlockHeight = buttonH * 4 + gap * 3 + 26
        val preferredTitleY = ui.leftNav.y + ui.leftNav.h - actionBlockHeight
        // The block is anchored to the bottom of the nav. On a short nav it is pushed down to stay
        // 10 px below the tab list, even if it then extends past the nav's bottom edge.
        val titleY = preferredTitleY.coerceAtLeast(tabsBottomY + 10)
        // The title is drawn at titleY and the active line at titleY + 9. The first button starts
        // 18 px down.
        val firstY = titleY + 18
        return PersonaActionLayout(
            Rect(x, firstY, w, buttonH),
            Rect(x, firstY + buttonH + gap, w, buttonH),
            Rect(x, firstY + (buttonH + gap) * 2, w, buttonH),
            Rect(x, firstY + (buttonH + gap) * 3, w, buttonH),
            x,
            titleY
        )
    }

    private fun leftNavTabsBottomY(ui: ViewLayout): Int {
        val tabH = 26
        val gap = 4
        val startY = ui.leftNav.y + 8
        val count = PersonaTab.entries.size
        // With zero entries, (count - 1) * gap would go negative.
        if (count <= 0) {
            return startY
        }
        // With three tabs: 3 * 26 + 2 * 4 = 86 px below startY.
        val totalHeight = count * tabH + (count - 1) * gap
        return startY + totalHeight
    }

    private fun handlePersonaActionClick(mouseX: Double, mouseY: Double, ui: ViewLayout): Boolean {
        val actions = computePersonaActionLayout(ui)

        return when {
            actions.saveRect.contains(mouseX, mouseY) -> {

                saveActivePersonaSnapshot()

                true

            }

            actions.saveNewRect.contains(mouseX, mouseY) -> {

                saveCurrentPersonaSnapshot()

                true

            }

            actions.saveSkinRect.contains(mouseX, mouseY) -> {

                saveSkinForActivePersona()

                true

            }

            actions.deleteRect.contains(mouseX, mouseY) -> {

                beginDeleteActivePersona()

                true

            }

            else -> false

        }

    }

    private fun beginDeleteActivePersona() {

        val activeId = activeSavedPersonaId

        if (activeId == null || savedPersonas.none { it.id == activeId }) {

            pushToast("Select a persona slot first.", ToastTone.ERROR)

            return

        }

        // The id is captured now, so the confirmed deletion targets this persona even if the
        // active slot changes while the dialog is open.
        deleteConfirmPersonaId = activeId

        deleteConfirmOpen = true

    }

    private fun closeDeletePersonaConfirm() {

        deleteConfirmOpen = false

        deleteConfirmPersonaId = null

    }

    private fun deletePersonaSnapshot(snapshotId: String) {

        val idx = savedPersonas.indexOfFirst { it.id == snapshotId }

        // The persona may have been removed since the confirmation opened. The dialog is closed
        // anyway so it does not stay stuck open.
        if (idx < 0) {

            closeDeletePersonaConfirm()

            pushToast("Persona no longer exists.", ToastTone.ERROR)

            return

        }

        val removed = savedPersonas.removeAt(idx)

        // Drops the cached skin, so the cache holds no entry for a deleted id.
        savedSkinCache.remove(removed.id)

        if (activeSavedPersonaId == removed.id) {

            // Falls back to the last entry in the list, which is the rightmost header tab. It
            // becomes null when the list is empty.
            activeSavedPersonaId = savedPersonas.lastOrNull()?.id

        }

        // The list is persisted before the dialog closes and before the toast, so a failing toast
        // does not leave the removal unsaved.
        persistSavedPersonas()

        closeDeletePersonaConfirm()

        pushToast("Deleted ${snapshotDisplayName(removed)}.", ToastTone.SUCCESS)

    }

}
