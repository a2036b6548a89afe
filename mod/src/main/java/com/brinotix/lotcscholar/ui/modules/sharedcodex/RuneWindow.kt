/*
 * Runs a resizable overlay window that lists codex runes, filters them by search text and category
 * tab, and shows the selected rune's details and icon. It also lets the user build a comma-joined
 * rune circle to insert into chat or copy. refreshList re-filters and resets the selection only
 * when the filter inputs change, while render calls refreshMarks every frame so circle tags stay
 * current without moving the selection. The render, onClick and onScroll methods each repeat the
 * same top-to-bottom layout arithmetic (search, tabs, list, detail), so the hit areas match what
 * was drawn. renderDetail records its button rectangles in lastButtons during each frame, and
 * onClick dispatches clicks through that list, so a button responds only after it has been drawn.
 */
package com.brinotix.lotcscholar.ui.modules.sharedcodex

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.modules.sharedcodex.CodexData
import com.brinotix.lotcscholar.modules.sharedcodex.Rune
import com.brinotix.lotcscholar.modules.sharedcodex.SplitCodexSupport
import com.brinotix.lotcscholar.ui.hud.HudButton
import com.brinotix.lotcscholar.ui.hud.HudListWidget
import com.brinotix.lotcscholar.ui.hud.HudSearchField
import com.brinotix.lotcscholar.ui.hud.HudTabStrip
import com.brinotix.lotcscholar.ui.overlay.WindowDescriptor
import com.brinotix.lotcscholar.ui.overlay.WindowId
import com.brinotix.lotcscholar.ui.overlay.WindowState
import com.mojang.blaze3d.pipeline.RenderPipeline

import net.minecraft.class_10799
import net.minecraft.class_2960
import net.minecraft.class_327
import net.minecraft.class_332

/**
 * The window state (search text, tab, selection, circle) lives on this instance, and the
 * descriptor's callbacks are bound to it.
 */
class RuneWindow(private val ctx: ClientContext) {

    companion object {
        val WINDOW_ID = WindowId("runes")
        private val GUI_TEXTURED: RenderPipeline = class_10799.field_56883
        /**
         * Used as both the drawn and the source size of the icon, to reserve text width (icon plus
         * 6) and to push the description below the icon's bottom edge.
         */
        private const val RUNE_ICON_SIZE = 32
        /**
         * Prefixes every texture path with the lotcscholar namespace.
         */
        private fun id(path: String): class_2960 =
            class_2960.method_60655("lotcscholar", path)
        /**
         * Keyed by the exact rune name, and the lookup in renderDetail is case-sensitive. A rune
         * with no entry gets no icon and the full text width. Some keys share a file: "Strength"
         * and "Strong/Strength" both use strength.png, "Weakness", "Weak" and "Weaken" all use
         * weakness.png, and "The Mortal Plane" uses matter.png.
         */
        private val RUNE_TEXTURES = mapOf(
            "Aether" to id("textures/codex/runes/aether.png"),
            "Agility" to id("textures/codex/runes/agility.png"),
            "Air" to id("textures/codex/runes/air.png"),
            "Aqua Vitae" to id("textures/codex/runes/aqua_vitae.png"),
            "Aurum" to id("textures/codex/runes/aurum.png"),
            "Balance" to id("textures/codex/runes/balance.png"),
            "Blindness" to id("textures/codex/runes/blindness.png"),
            "Blood" to id("textures/codex/runes/blood.png"),
            "Burning" to id("textures/codex/runes/burning.png"),
            "Chaos" to id("textures/codex/runes/chaos.png"),
            "Clarity" to id("textures/codex/runes/clarity.png"),
            "Coldness" to id("textures/codex/runes/coldness.png"),
            "Connection" to id("textures/codex/runes/connection.png"),
            "Courage" to id("textures/codex/runes/courage.png"),
            "Curtailment" to id("textures/codex/runes/curtailment.png"),
            "Dark" to id("textures/codex/runes/dark.png"),
            "Death" to id("textures/codex/runes/death.png"),
            "Distilled Water" to id("textures/codex/runes/distilled_water.png"),
            "Earth" to id("textures/codex/runes/earth.png"),
            "Endurance" to id("textures/codex/runes/endurance.png"),
            "Fauna" to id("textures/codex/runes/fauna.png"),
            "Fear" to id("textures/codex/runes/fear.png"),
            "Fire" to id("textures/codex/runes/fire.png"),
            "Flora" to id("textures/codex/runes/flora.png"),
            "Freezing" to id("textures/codex/runes/freezing.png"),
            "Grace" to id("textures/codex/runes/grace.png"),
            "Growth" to id("textures/codex/runes/growth.png"),
            "Heat" to id("textures/codex/runes/heat.png"),
            "Impediment" to id("textures/codex/runes/impediment.png"),
            "Instability" to id("textures/codex/runes/instability.png"),
            "Lard" to id("textures/codex/runes/lard.png"),
            "Lethargy" to id("textures/codex/runes/lethargy.png"),
            "Life" to id("textures/codex/runes/life.png"),
            "Light" to id("textures/codex/runes/light.png"),
            "Mana" to id("textures/codex/runes/mana.png"),
            "Order" to id("textures/codex/runes/order.png"),
            "Peace" to id("textures/codex/runes/peace.png"),
            "Poison" to id("textures/codex/runes/poison.png"),
            "Purity" to id("textures/codex/runes/purity.png"),
            "Rage" to id("textures/codex/runes/rage.png"),
            "Reduction" to id("textures/codex/runes/reduction.png"),
            "Rigidity" to id("textures/codex/runes/rigidity.png"),
            "Separation" to id("textures/codex/runes/separation.png"),
            "Silence" to id("textures/codex/runes/silence.png"),
            "Slowness" to id("textures/codex/runes/slowness.png"),
            "Sound" to id("textures/codex/runes/sound.png"),
            "Space" to id("textures/codex/runes/space.png"),
            "Strength" to id("textures/codex/runes/strength.png"),
            "Swiftness" to id("textures/codex/runes/swiftness.png"),
            "Time" to id("textures/codex/runes/time.png"),
            "Vigour" to id("textures/codex/runes/vigour.png"),
            "Water" to id("textures/codex/runes/water.png"),
            "Weakness" to id("textures/codex/runes/weakness.png"),
            "Astral" to id("textures/codex/runes/astral.png"),
            "Creation" to id("textures/codex/runes/creation.png"),
            "Destruction" to id("textures/codex/runes/destruction.png"),
            "Lunar" to id("textures/codex/runes/lunar.png"),
            "Solar" to id("textures/codex/runes/solar.png"),
            "The Mortal Plane" to id("textures/codex/runes/matter.png"),
            "Pull/Draining" to id("textures/codex/runes/pull_draining.png"),
            "Push/Giving" to id("textures/codex/runes/push_giving.png"),
            "Strong/Strength" to id("textures/codex/runes/strength.png"),
            "Weak" to id("textures/codex/runes/weakness.png"),
            "Weaken" to id("textures/codex/runes/weakness.png"),
            "Binding" to id("textures/codex/runes/binding.png"),
            "Divinity" to id("textures/codex/runes/divinity.png"),
            "Draining" to id("textures/codex/runes/draining.png"),
            "Ethereal" to id("textures/codex/runes/ethereal.png"),
            "Flesh" to id("textures/codex/runes/flesh.png"),
            "Lightning" to id("textures/codex/runes/lightning.png"),
            "Metal" to id("textures/codex/runes/metal.png"),
            "Mortality" to id("textures/codex/runes/mortality.png"),
            "Power" to id("textures/codex/runes/power.png"),
            "Sacrosanctum" to id("textures/codex/runes/sacrosanctum.png"),
            "Transcendence" to id("textures/codex/runes/transcendence.png")
        )
        /**
         * Seven labels paired by index with the seven category names below, where index 0, "All",
         * pairs with an empty category.
         */
        private val TAB_LABELS = listOf("All", "Matter", "Concept", "State", "Exist", "Totality", "Force")
        private val TAB_CATEGORIES = listOf(
            "",
            "Primary Matter",
            "Primary Concepts",
            "Primary States",
            "Existence Runes",
            "Totality Runes",
            "Force Runes"
        )
    }

    /**
     * The trailing lambda re-runs refreshList whenever the field invokes it. onKeyPress and
     * onCharTyped route all keyboard input here.
     */
    private val searchField = HudSearchField(focusId = "rune-search", placeholder = "Rune...") { refreshList() }
    /**
     * Only four tabs. refreshList maps indexes 1 to 3 to category pairs, and any other index,
     * including 0, applies no category filter.
     */
    private val tabStrip = HudTabStrip(tabs = listOf("All", "Matter", "Concept", "State")) { refreshList() }
    private val listWidget = HudListWidget<Rune>(id = "rune-list", rowHeight = 12)

    /**
     * listWidget.selectedIndex indexes into this list, because refreshMarks builds the widget's
     * items from it in the same order.
     */
    private var filteredRunes: List<Rune> = CodexData.RUNES
    /**
     * Holds rune names in the order they were added: undo removes the last one, and the circle
     * text joins them in this order. This field is never reassigned, so every action mutates this
     * one list in place.
     */
    private val circleRunes: MutableList<String> = SplitCodexSupport.runeCircleDraft(ctx)

    /**
     * Builds the items and selects the first rune before any input arrives.
     */
    init { refreshList() }

    /**
     * The method references bind every callback to this instance. Because the window is resizable,
     * every layout value is recomputed from WindowState on each call.
     */
    fun createDescriptor(): WindowDescriptor = WindowDescriptor(
        id = WINDOW_ID,
        title = "Runes",
        defaultWidth = 210,
        defaultHeight = 230,
        resizable = true,
        iconChar = "\u16b1",  // ᚱ
        onRender = ::render,
        onMouseClick = ::onClick,
        onMouseScroll = ::onScroll,
        onKeyPress = ::onKeyPress,
        onCharTyped = ::onCharTyped
    )

    /**
     * getOrNull makes a -1 or stale selection a silent no-op. Duplicate names are rejected: with
     * the circle [Fire] and Fire selected, the result is "Fire already in circle" and the list
     * stays unchanged.
     */
    private fun addSelectedToCircle() {
        val rune = filteredRunes.getOrNull(listWidget.selectedIndex) ?: return
        if (rune.name !in circleRunes) {
            circleRunes.add(rune.name)
            ctx.notification.info("Added ${rune.name} to circle")
        } else {
            ctx.notification.info("${rune.name} already in circle")
        }
    }

    /**
     * Does nothing without chat. A non-empty circle takes precedence over the selection, so [Fire,
     * Water] inserts "Fire, Water". With an empty circle and no selection, nothing is inserted.
     */
    private fun insertCircle() {
        if (!ctx.chatBridge.isAvailable) return
        if (circleRunes.isNotEmpty()) ctx.chatBridge.insertAtCursor(circleRunes.joinToString(", "))
        else filteredRunes.getOrNull(listWidget.selectedIndex)?.let { ctx.chatBridge.insertAtCursor(it.name) }
    }

    /**
     * Uses the same precedence as insertCircle. The notification reports the circle size, or the
     * single rune name when the circle is empty.
     */
    private fun copyCircle() {
        if (circleRunes.isNotEmpty()) {
            val text = circleRunes.joinToString(", ")
            ctx.clipboard.copy(text)
            ctx.notification.info("Circle copied: ${circleRunes.size} runes")
        } else {
            val rune = filteredRunes.getOrNull(listWidget.selectedIndex) ?: return
            ctx.clipboard.copy(rune.name)
            ctx.notification.info("Copied: ${rune.name}")
        }
    }

    /**
     * Notifies even when the circle was already empty.
     */
    private fun clearCircle() { circleRunes.clear(); ctx.notification.info("Circle cleared") }

    /**
     * Removes the most recently added name. On an empty circle it neither changes anything nor
     * notifies.
     */
    private fun undoCircle() { if (circleRunes.isNotEmpty()) ctx.notification.info("Removed ${circleRunes.removeAt(circleRunes.lastIndex)}") }

    /**
     * The query is trimmed and lowercased, then matched as a substring of the lowercased name,
     * symbolic text or category. This method resets the selection and scroll, so it runs only when
     * the search or tab changes; render uses refreshMarks instead, which leaves the user's
     * selection in place each frame.
     */
    private fun refreshList() {
        val q = searchField.text.trim().lowercase()
        val tabIdx = tabStrip.selectedIndex
        // Each tab admits both the Primary and the Secondary variant of its category. For example,
        // tab 1 keeps runes in "Primary Matter" or "Secondary Matter".
        val catFilter = when (tabIdx) {
            1 -> listOf("Primary Matter", "Secondary Matter")
            2 -> listOf("Primary Concepts", "Secondary Concepts")
            3 -> listOf("Primary States", "Secondary States")
            else -> emptyList() // "All" — no category filter
        }
        // Both conditions must hold. With tab 2 and query "or", only Concepts runes whose name,
        // symbolic text or category contains "or" survive, in CodexData.RUNES order.
        filteredRunes = CodexData.RUNES.filter { rune ->
            val catMatch = catFilter.isEmpty() || rune.category in catFilter
            val textMatch = q.isEmpty() || rune.name.lowercase().contains(q) || rune.symbolic.lowercase().contains(q) || rune.category.lowercase().contains(q)
            catMatch && textMatch
        }
        refreshMarks()
        // With -1, getOrNull yields null everywhere, so the detail panel shows its placeholder and
        // Add, Insert and Copy do nothing.
        listWidget.selectedIndex = if (filteredRunes.isNotEmpty()) 0 else -1
        listWidget.scrollOffset = 0
    }

    /** Rebuilds the rows' tags from the current circle, keeping the selection and scroll. */
    private fun refreshMarks() {
        // Each tag is an optional "* " followed by the first word of the category. A circle member
        // in "Primary Matter" shows "* Primary", and a category without a space is shown whole.
        listWidget.items = filteredRunes.map { rune ->
            val inCircle = rune.name in circleRunes
            val tag = buildString {
                if (inCircle) append("* ")
                append(rune.category.substringBefore(" "))
            }
            HudListWidget.ListItem(rune.name, rune, tag)
        }
    }

    private fun render(dc: class_332, tr: class_327, ws: WindowState, mx: Int, my: Int, delta: Float) {
        val cx = ws.contentX; val cy = ws.contentY; val cw = ws.contentW; val ch = ws.contentH
        // Add, Undo, Clear and the codex screen all change the shared circle, so each frame shows its current marks.
        refreshMarks()
        var yy = cy
        searchField.render(dc, tr, cx, yy, cw, 14, mx, my, delta); yy += 15
        tabStrip.render(dc, tr, cx, yy, cw, 16, mx, my, delta); yy += 19
        // Search (14 + 1) and tabs (16 + 3) use 34 px. With a content height of 200, remaining is
        // 166, listH is 83, and the detail panel gets 166 - 83 - 3 = 80.
        val remaining = ch - (yy - cy)
        val listH = (remaining * 0.5f).toInt()
        val detailH = remaining - listH - 3

        listWidget.render(dc, tr, cx, yy, cw, listH, mx, my, delta)
        yy += listH + 3

        renderDetail(dc, tr, cx, yy, cw, detailH, mx, my)
    }

    /** Tracks button bounds for onClick dispatch. */
    private data class BtnRect(val onClick: () -> Unit, val x: Int, val y: Int, val w: Int, val h: Int)
    /**
     * Replaced by every renderDetail call and emptied when no rune is selected, so onClick only
     * ever hits buttons from the latest frame.
     */
    private var lastButtons: List<BtnRect> = emptyList()

    /**
     * Stacks the header text beside a right-aligned icon, then the wrapped description. The circle
     * line and two button rows are anchored to the bottom, and each is drawn only if it clears the
     * text above.
     */
    private fun renderDetail(dc: class_332, tr: class_327, x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int) {
        dc.method_25294(x, y, x + w, y + h, 0xE61E1E0E.toInt())
        dc.method_73198(x, y, w, h, 0xFF4A4A28.toInt())
        val rune = filteredRunes.getOrNull(listWidget.selectedIndex)
        if (rune == null) { dc.method_25303(tr, "Select a rune...", x + 4, y + 4, 0xFF5A5A30.toInt()); lastButtons = emptyList(); return }
        val pad = 4
        var dy = y + 3

        // Large icon for detail panel - right-aligned
        val tex = RUNE_TEXTURES[rune.name]
        /**
         * With w = 200 and pad = 4, textMaxW is 200 - 8 - 38 = 154 when an icon exists and 192
         * when none does.
         */
        val imgPad = if (tex != null) RUNE_ICON_SIZE + 6 else 0
        if (tex != null) {
            val imgX = x + w - RUNE_ICON_SIZE - pad
            val imgY = y + 3
            dc.method_25290(GUI_TEXTURED, tex, imgX, imgY, 0f, 0f, RUNE_ICON_SIZE, RUNE_ICON_SIZE, RUNE_ICON_SIZE, RUNE_ICON_SIZE)
        }
        val textMaxW = w - pad * 2 - imgPad

        dc.method_25303(tr, tr.method_27523(rune.name, textMaxW), x + pad, dy, 0xFFE8C84A.toInt()); dy += 10
        dc.method_25303(tr, tr.method_27523(rune.category, textMaxW), x + pad, dy, 0xFF9A9A70.toInt()); dy += 9
        /**
         * The symbolic line is skipped when the text is empty, which saves its 10 px.
         */
        if (rune.symbolic.isNotEmpty()) {
            val symTrimmed = tr.method_27523("> ${rune.symbolic}", textMaxW)
            dc.method_25303(tr, symTrimmed, x + pad, dy, 0xFF5A5A30.toInt()); dy += 10
        }
        dc.method_25294(x + pad, dy, x + w - pad, dy + 1, 0xFF4A4A28.toInt()); dy += 3
        /**
         * The icon ends at y + 35, so the text resumes no higher than y + 39 even when the header
         * lines were shorter.
         */
        if (tex != null) dy = maxOf(dy, y + 3 + RUNE_ICON_SIZE + 4)  // clear icon bottom

        // Full description, word-wrapped
        val descMaxW = w - pad * 2
        /**
         * Greedy wrap: a word joins the line if the joined width fits descMaxW, or if the line is
         * empty. An over-wide word therefore sits alone on its own line instead of stalling the
         * loop. Wrapping stops once a line would pass y + h - 40, which leaves room for the circle
         * line and buttons; any later words are dropped.
         */
        val descWords = rune.desc.split(' ')
        val descLine = StringBuilder()
        for (word in descWords) {
            val test = if (descLine.isEmpty()) word else "$descLine $word"
            if (tr.method_1727(test) <= descMaxW || descLine.isEmpty()) { descLine.clear().append(test) }
            else { if (dy + 9 > y + h - 40) break; dc.method_25303(tr, descLine.toString(), x + pad, dy, 0xFFC8C8A0.toInt()); dy += 9; descLine.clear().append(word) }
        }
        /**
         * Flushes the last partial line under the same bottom limit.
         */
        if (descLine.isNotEmpty() && dy + 9 <= y + h - 40) dc.method_25303(tr, descLine.toString(), x + pad, dy, 0xFFC8C8A0.toInt())

        // Buttons
        val btnH = 14
        /**
         * The rows sit from the bottom edge. With h = 80, row2Y is y + 63 and row1Y is y + 47.
         */
        val row2Y = y + h - btnH - 3
        val row1Y = row2Y - btnH - 2

        /**
         * The circle summary sits 11 px above row 1 and needs more than 12 px clear below the
         * text.
         */
        if (circleRunes.isNotEmpty() && row1Y > dy + 12) {
            val circleY = row1Y - 11
            val circleText = "* " + circleRunes.joinToString(", ")
            val trimmed = tr.method_27523(circleText, w - pad * 2)
            dc.method_25303(tr, trimmed, x + pad, circleY, 0xFFE8C84A.toInt())
        }

        val buttons = mutableListOf<BtnRect>()

        // Row 1: + Add, <- Undo, X Clear
        if (row1Y > dy + 2) {
            var bx = x + pad
            val inCircle = rune.name in circleRunes
            val addLabel = if (inCircle) "Added" else "+ Add"
            // An "Added" button is drawn disabled and records no rectangle, so clicks on it fall
            // through. Undo and Clear appear only while the circle is non-empty.
            val addBtnR = HudButton(addLabel, { if (!inCircle) addSelectedToCircle() }, enabled = !inCircle)
            // Each button is as wide as its label plus 12 px, and buttons are separated by 3 px.
            val aw = tr.method_1727(addLabel) + 12
            addBtnR.render(dc, tr, bx, row1Y, aw, btnH, mx, my, 0f)
            if (!inCircle) buttons += BtnRect({ addSelectedToCircle() }, bx, row1Y, aw, btnH)
            bx += aw + 3

            if (circleRunes.isNotEmpty()) {
                val undoBtnR = HudButton("<- Undo", { undoCircle() })
                val uw = tr.method_1727(undoBtnR.label) + 12
                undoBtnR.render(dc, tr, bx, row1Y, uw, btnH, mx, my, 0f)
                buttons += BtnRect({ undoCircle() }, bx, row1Y, uw, btnH)
                bx += uw + 3

                val clearBtnR = HudButton("X Clear", { clearCircle() })
                val cw = tr.method_1727(clearBtnR.label) + 12
                clearBtnR.render(dc, tr, bx, row1Y, cw, btnH, mx, my, 0f)
                buttons += BtnRect({ clearCircle() }, bx, row1Y, cw, btnH)
            }
        }

        // Row 2: Insert, Copy
        if (row2Y > dy + 2) {
            var bx = x + pad
            val hasCircle = circleRunes.isNotEmpty()
            val insertLabel = if (hasCircle) "\u22B3 Insert Circle" else "\u22B3 Insert"
            val chatAvail = ctx.chatBridge.isAvailable
            // Without chat, Insert is drawn disabled and gets no rectangle. Copy is always
            // recorded.
            val insertBtnR = HudButton(insertLabel, { insertCircle() }, enabled = chatAvail)
            val iw = tr.method_1727(insertLabel) + 12
            insertBtnR.render(dc, tr, bx, row2Y, iw, btnH, mx, my, 0f)
            if (chatAvail) buttons += BtnRect({ insertCircle() }, bx, row2Y, iw, btnH)
            bx += iw + 3

            val copyLabel = if (hasCircle) "\u22A1 Copy Circle" else "\u22A1 Copy"
            val copyBtnR = HudButton(copyLabel, { copyCircle() })
            val cw = tr.method_1727(copyLabel) + 12
            copyBtnR.render(dc, tr, bx, row2Y, cw, btnH, mx, my, 0f)
            buttons += BtnRect({ copyCircle() }, bx, row2Y, cw, btnH)
        }

        /**
         * Buttons not drawn this frame, for example rows skipped for lack of height, cannot be
         * clicked.
         */
        lastButtons = buttons
    }

    /**
     * Hits are checked in order: search, tabs, list, then detail buttons, and the first handler
     * that returns true wins. The button test uses half-open ranges, so a button at x = 10 with w
     * = 40 covers columns 10 to 49.
     */
    private fun onClick(ws: WindowState, mx: Int, my: Int, button: Int): Boolean {
        val cx = ws.contentX; val cy = ws.contentY; val cw = ws.contentW; val ch = ws.contentH
        var yy = cy
        if (searchField.onClick(cx, yy, cw, 14, mx, my, button)) return true; yy += 15
        // The tab click re-runs refreshList here, and it returns before the list or buttons can
        // also react.
        if (tabStrip.onClick(cx, yy, cw, 16, mx, my, button)) { refreshList(); return true }; yy += 19
        val remaining = ch - (yy - cy)
        val listH = (remaining * 0.5f).toInt()

        // listH must match render's value, or clicks near the list's bottom edge would land on the
        // wrong target.
        if (listWidget.onClick(cx, yy, cw, listH, mx, my, button)) return true

        for (br in lastButtons) {
            if (mx in br.x until br.x + br.w && my in br.y until br.y + br.h) {
                br.onClick(); return true
            }
        }
        return false
    }

    /**
     * Repeats render's 15 px and 19 px offsets as literals, so a change to either layout must be
     * made in both places.
     */
    private fun onScroll(ws: WindowState, mx: Int, my: Int, dx: Double, dy: Double): Boolean {
        val cx = ws.contentX; val cy = ws.contentY; val cch = ws.contentH; var yy = cy
        yy += 14 + 1  // search
        yy += 16 + 3  // tabs
        val remaining = cch - (yy - cy)
        val listH = (remaining * 0.5f).toInt()

        // Only the list scrolls; the detail panel has no scroll handling.
        return listWidget.onScroll(cx, yy, ws.contentW, listH, mx, my, dx, dy)
    }
    /**
     * Key and character input go only to the search field, whose return value decides whether the
     * event counts as handled.
     */
    private fun onKeyPress(ws: WindowState, kc: Int, sc: Int, mods: Int): Boolean = searchField.onKeyPress(kc, sc, mods)
    private fun onCharTyped(ws: WindowState, c: Char, mods: Int): Boolean = searchField.onCharTyped(c, mods)
}
