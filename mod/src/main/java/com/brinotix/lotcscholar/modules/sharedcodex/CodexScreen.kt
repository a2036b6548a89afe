/*
 * Builds a codex browser with four section tabs, each with a row of category sub-tabs, a scrolling
 * list on the left and a wrapped text detail panel on the right, plus a row of action buttons and
 * a rune circle strip beneath. The search text and the active tab and sub-tab feed rebuildFilters,
 * which refreshes the four filtered lists from CodexData and clamps the selections. The list
 * panel, detail builders, copy action and Add button all read those lists by the selected index.
 * Layout values are computed in method_25426 and shared by drawing and hit-testing, so both must
 * agree on every rectangle. Section flags from SplitCodexSupport are checked on every draw and
 * click, and the circle of rune names is a mutable list that the buttons edit in place.
 */
package com.brinotix.lotcscholar.modules.sharedcodex

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import com.brinotix.lotcscholar.ui.widgets.TabButton
import com.mojang.blaze3d.pipeline.RenderPipeline
import net.minecraft.class_10799
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4068
import net.minecraft.class_437
import net.minecraft.class_5481

/**
 * Material Alphabet codex screen.
 *
 * Tabbed browser for reagents, recipes, runes and rituals with category sub-tabs,
 * search, a list panel, a detail panel showing full symbol breakdowns, and a rune
 * "circle composer" for assembling ritual rune sequences.
 */
class CodexScreen(
    private val parent: class_437?,
    private val ctx: ClientContext,
    initialTab: Tab? = null,
) : LegacyScreen(class_2561.method_43473()) {

    /**
     * Each tab's flagKey is passed to SplitCodexSupport: isSectionInstalled decides whether the
     * tab is drawn at all, and canUseSection decides whether it can be opened. Declaration order
     * is the left-to-right drawing order and the fallback order used by reconcileActiveTab.
     */
    enum class Tab(val label: String, val flagKey: String) {
        REAGENTS("Reagents", "codex.reagents.enabled"),
        RECIPES("Recipes", "codex.recipes.enabled"),
        RUNES("Runes", "codex.runes.enabled"),
        RITUALS("Rituals", "codex.rituals.enabled"),
    }

    // ── State ─────────────────────────────────────────────────────────────────
    private var activeTab = initialTab ?: Tab.REAGENTS
    /**
     * Sub-tab choices are kept per tab as plain strings. A string is highlighted only if it equals
     * one of that tab's CodexData sub-tab entries, and activeRitualSub must be one of the four
     * names matched in rebuildFilters, or the ritual list comes out empty.
     */
    private var activeSign = "Mundane"
    private var activeRecipeCat = "Combative"
    private var activeRuneCat = "Primary Matter"
    private var activeRitualSub = "Pallid Rites"

    /**
     * Created in method_25426, and rebuildFilters reads it, so no filter rebuild that reaches the
     * query may run before that assignment.
     */
    private lateinit var searchField: class_342

    // Layout
    private var frameLeft = 0; private var frameTop = 0
    private var frameWidth = 0; private var frameHeight = 0
    /**
     * The list and detail rectangles share a top and a height. The mouse handlers hit-test against
     * these same fields, so drawing and input stay aligned only while both use them.
     */
    private var listLeft = 0; private var listTop = 0; private var listWidth = 0; private var listHeight = 0
    private var detailLeft = 0; private var detailTop = 0; private var detailWidth = 0; private var detailHeight = 0
    private var tabY = 0; private val tabHeight = 20
    private var subTabY = 0; private val subTabHeight = 16
    /**
     * Shared by the action buttons and the circle strip, which draws at buttonRowY + 2.
     */
    private var buttonRowY = 0

    // List selections
    private var listScroll = 0
    /**
     * listScroll counts list rows and contentScroll counts wrapped detail lines. Both return to 0
     * whenever the list contents or the selection change.
     */
    private var contentScroll = 0
    /**
     * These indexes point into the filtered lists, not into CodexData, so rebuildFilters clamps
     * them after each filter change. They can stay 0 on an empty list, and getOrNull then turns
     * that into null.
     */
    private var selectedReagent = 0
    private var selectedRecipe = 0
    private var selectedRune = 0
    private var selectedRitual = 0

    private var status = ""

    // Rune circle composer
    private val circleRunes = SplitCodexSupport.runeCircleDraft(ctx)

    /**
     * A plain hit-test record. mouseClicked treats the rectangle as inclusive on all four edges
     * and runs onClick only when enabled is true, and drawActionButtons uses enabled to choose the
     * greyed style.
     */
    private data class ActionButton(
        val label: String, val x: Int, val y: Int, val w: Int, val h: Int,
        val enabled: Boolean, val onClick: () -> Unit,
    )
    /**
     * Rebuilt on every frame and after filter, list and button clicks, because labels and enabled
     * flags depend on the current selection and on the circle.
     */
    private var actionButtons: List<ActionButton> = emptyList()

    // Filtered data (rebuilt on state change)
    private var filteredReagents: List<R> = emptyList()
    private var filteredRecipes: List<Rec> = emptyList()
    private var filteredRunes: List<Rune> = emptyList()
    /**
     * Holds items of four different CodexData types depending on activeRitualSub. drawListPanel,
     * ritualDetail and copySelected dispatch on the runtime type, and anything unmatched is
     * treated as no entry.
     */
    private var ritualListItems: List<Any> = emptyList()

    /**
     * Runs when the screen is first shown and again on each re-initialisation, and everything
     * below is rebuilt from the current screen size. The query is read before anything is rebuilt,
     * so a re-run keeps the typed text in the new search field.
     */
    override fun method_25426() {
        val prevQuery = if (::searchField.isInitialized) searchField.method_1882() else ""
        method_37067()

        // ── Compute layout ────────────────────────────────────────────────────
        frameWidth = minOf(980, field_22789 - 16)
        frameLeft  = field_22789 / 2 - frameWidth / 2
        frameTop   = 10

        // Search bar
        val sf = class_342(field_22793, frameLeft, frameTop, frameWidth, 18, class_2561.method_43473()).apply {
            method_1880(120)
            method_47404(class_2561.method_43470("Search reagents, recipes, runes, or rituals…"))
            method_1852(prevQuery)
            // The responder is attached only after the text is restored, because rebuildFilters
            // reads searchField, which is assigned just below. From then on, every edit of the
            // text rebuilds the filters and resets both scroll offsets.
            method_1863 { rebuildFilters() }
        }
        method_37063(sf)
        searchField = sf

        // With frameTop 10, tabY is 36, subTabY is 36 + 20 + 4 = 60, and contentTop is 60 + 16 + 6
        // = 82.
        tabY     = frameTop + 26
        subTabY  = tabY + tabHeight + 4
        val contentTop = subTabY + subTabHeight + 6
        // Leaves room under the panels for the button row, which starts 8 px below the list.
        val controlsReserved = 36

        frameHeight = field_22790 - frameTop - 12

        // List panel (left ~40%)
        listLeft   = frameLeft
        listTop    = contentTop
        // Integer split: with frameWidth 484, listWidth = 968 / 5 = 193 and detailWidth = 484 -
        // 193 - 6 = 285, where 6 px is the gap between the panels.
        listWidth  = frameWidth * 2 / 5
        // At height 300, listHeight = 300 - 82 - 36 = 182. That holds 182 / 20 = 9 full list rows
        // and (182 - 18) / 14 = 11 detail lines, and buttonRowY becomes 82 + 182 + 8 = 272.
        listHeight = field_22790 - listTop - controlsReserved

        // Detail panel (right ~60%)
        detailLeft   = listLeft + listWidth + 6
        detailTop    = listTop
        detailWidth  = frameWidth - listWidth - 6
        detailHeight = listHeight

        buttonRowY = listTop + listHeight + 8

        // Order matters. The tab is settled first so that rebuildFilters works on an enabled
        // section, and the buttons come last because the Add state reads the filtered rune list.
        reconcileActiveTab()
        rebuildFilters()
        rebuildActionButtons()
    }

    private fun isTabVisible(tab: Tab): Boolean =
        SplitCodexSupport.isSectionInstalled(tab.flagKey)

    /**
     * A tab can be visible but disabled. It is still drawn, greyed out, and clicking it only posts
     * an error notification.
     */
    private fun isTabEnabled(tab: Tab): Boolean =
        isTabVisible(tab) && SplitCodexSupport.canUseSection(ctx, tab.flagKey)

    private fun visibleTabs(): List<Tab> = Tab.entries.filter(::isTabVisible)

    private fun enabledTabs(): List<Tab> = visibleTabs().filter(::isTabEnabled)

    private fun hasAnyEnabledTab(): Boolean = enabledTabs().isNotEmpty()

    /**
     * Keeps activeTab on an enabled section, falling back to the first enabled tab, then the first
     * visible one, then REAGENTS. When nothing is enabled the result may still be a disabled tab,
     * and rebuildFilters handles that case by emptying every list. Scroll offsets reset only when
     * the tab actually changes.
     */
    private fun reconcileActiveTab() {
        if (isTabEnabled(activeTab)) return
        val fallback = enabledTabs().firstOrNull() ?: visibleTabs().firstOrNull() ?: Tab.REAGENTS
        activeTab = fallback
        listScroll = 0
        contentScroll = 0
    }

    /**
     * Called from init, on every search edit, and on tab or sub-tab clicks. It re-runs
     * reconcileActiveTab first because the section flags are queried afresh on every call. All
     * four lists are refreshed, not just the active one, so every list is current whichever tab is
     * shown.
     */
    private fun rebuildFilters() {
        reconcileActiveTab()
        // Returning here skips reading the search field. The empty lists blank the list panel, and
        // the detail builders fall back to their empty-selection output.
        if (!hasAnyEnabledTab()) {
            filteredReagents = emptyList()
            filteredRecipes = emptyList()
            filteredRunes = emptyList()
            ritualListItems = emptyList()
            listScroll = 0
            contentScroll = 0
            return
        }

        // The trimmed query goes unchanged to CodexData for reagents, recipes and runes. The
        // ritual lists are matched here instead, as case-insensitive substrings, and a blank query
        // keeps every entry.
        val q = searchField.method_1882().trim()
        filteredReagents = CodexData.filterReagents(activeSign, q)
        filteredRecipes  = CodexData.recipesInCategory(activeRecipeCat, q)
        filteredRunes    = CodexData.runesInCategory(activeRuneCat, q)
        val ql = q.lowercase()
        // Pallid rites, bloodbending and meta rites match on name or description, while genus
        // units match only on type. A sub-tab name other than these four gives an empty list.
        ritualListItems  = when (activeRitualSub) {
            "Pallid Rites"  -> CodexData.PALLID_RITES.filter { ql.isBlank() || it.name.lowercase().contains(ql) || it.description.lowercase().contains(ql) }
            "Bloodbending"  -> CodexData.BLOODBENDING.filter { ql.isBlank() || it.name.lowercase().contains(ql) || it.description.lowercase().contains(ql) }
            "Meta"          -> CodexData.META_RITES.filter { ql.isBlank() || it.name.lowercase().contains(ql) || it.description.lowercase().contains(ql) }
            "Genus"         -> CodexData.GENUS_UNITS.filter { ql.isBlank() || it.type.lowercase().contains(ql) }
            else            -> emptyList()
        }
        // Clamp example: selectedReagent 12 with 5 matches becomes 4. With no matches, lastIndex
        // is -1 and the upper bound becomes 0, so getOrNull(0) later yields null and the detail
        // shows its select prompt.
        selectedReagent = selectedReagent.coerceIn(0, maxOf(filteredReagents.lastIndex, 0))
        selectedRecipe  = selectedRecipe.coerceIn(0, maxOf(filteredRecipes.lastIndex, 0))
        selectedRune    = selectedRune.coerceIn(0, maxOf(filteredRunes.lastIndex, 0))
        selectedRitual  = selectedRitual.coerceIn(0, maxOf(ritualListItems.lastIndex, 0))
        // Scroll offsets always reset, because the row positions of the previous list no longer
        // apply.
        listScroll = 0; contentScroll = 0
        rebuildActionButtons()
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    override fun method_25421() = false
    /**
     * The Close action button calls this too, so both exits hand parent, which may be null, to the
     * same call.
     */
    override fun method_25419() { field_22787?.method_1507(parent) }

    /**
     * Row count of whichever list is shown; the scroll clamp uses it to find the last full page.
     */
    private fun activeListSize(): Int = when (activeTab) {
        Tab.REAGENTS -> filteredReagents.size
        Tab.RECIPES  -> filteredRecipes.size
        Tab.RUNES    -> filteredRunes.size
        Tab.RITUALS  -> ritualListItems.size
    }

    /**
     * Rebuilt from the selected item on every call, so the detail scroll clamp and drawDetailPanel
     * each perform a full wrap.
     */
    private fun detailLines(): List<class_5481> = when (activeTab) {
        Tab.REAGENTS -> reagentDetail(filteredReagents.getOrNull(selectedReagent))
        Tab.RECIPES  -> recipeDetail(filteredRecipes.getOrNull(selectedRecipe))
        Tab.RUNES    -> runeDetail(filteredRunes.getOrNull(selectedRune))
        Tab.RITUALS  -> ritualDetail()
    }

    override fun method_25401(mx: Double, my: Double, hA: Double, vA: Double): Boolean {
        if (mx in listLeft.toDouble()..(listLeft + listWidth).toDouble() && my in listTop.toDouble()..(listTop + listHeight).toDouble()) {
            // Subtracting the wheel delta makes scrolling up decrease the offset. The offset stays
            // between 0 and the last full page of rows.
            listScroll = (listScroll - vA.toInt()).coerceIn(0, maxOf(0, activeListSize() - listHeight / 20))
            return true
        }
        if (mx in detailLeft.toDouble()..(detailLeft + detailWidth).toDouble() && my in detailTop.toDouble()..(detailTop + detailHeight).toDouble()) {
            // Same rule as the list, counted in wrapped lines. With detailHeight 182, 11 lines
            // fit, so 40 lines allow an offset of at most 29.
            contentScroll = (contentScroll - vA.toInt()).coerceIn(0, maxOf(0, detailLines().size - (detailHeight - 18) / 14))
            return true
        }
        return super.method_25401(mx, my, hA, vA)
    }

    /**
     * Checks regions in a fixed order and stops at the first hit: main tabs, the sub-tab row, the
     * list panel, then enabled action buttons, and finally the base class. A disabled action
     * button is skipped, so a click on it goes to super.
     */
    override fun mouseClicked(mx: Double, my: Double, button: Int): Boolean {
        // Main tabs
        val tabs = visibleTabs()
        if (tabs.isNotEmpty()) {
            val gap = 4
            // Must match drawTabs. With 4 tabs and frameWidth 484, tw = (484 - 12) / 4 = 118, and
            // tab i starts at frameLeft + i * 122. Integer division can leave a few pixels
            // unclaimed at the right end.
            val tw = (frameWidth - gap * (tabs.size - 1)) / tabs.size
            tabs.forEachIndexed { i, t ->
                val tx = frameLeft + i * (tw + gap)
                if (my >= tabY && my <= tabY + tabHeight && mx >= tx && mx <= tx + tw) {
                    if (!isTabEnabled(t)) {
                        status = "${t.label} is disabled in Settings."
                        ctx.notification.error(status)
                        return true
                    }
                    // Scroll resets here and again inside rebuildFilters. Selections keep their
                    // index and are only clamped to the new list.
                    activeTab = t; listScroll = 0; contentScroll = 0; rebuildFilters()
                    return true
                }
            }
        }

        // Sub-tabs
        if (my >= subTabY && my <= subTabY + subTabHeight) {
            // Uses the same gap-3 width formula as drawSubTabs. A disabled active tab yields no
            // items, so clicks on the row do nothing.
            val items = subTabItems()
            if (items.isNotEmpty()) {
                val gap = 3; val tw = (frameWidth - gap * (items.size - 1)) / items.size
                items.forEachIndexed { i, item ->
                    val tx = frameLeft + i * (tw + gap)
                    if (mx >= tx && mx <= tx + tw) {
                        when (activeTab) {
                            Tab.REAGENTS -> activeSign = item
                            Tab.RECIPES  -> activeRecipeCat = item
                            Tab.RUNES    -> activeRuneCat = item
                            Tab.RITUALS  -> { activeRitualSub = item; selectedRitual = 0 }
                        }
                        listScroll = 0; contentScroll = 0
                        // Selection goes back to the top of the newly chosen category before
                        // filtering, so the clamp in rebuildFilters never keeps an index from the
                        // old category.
                        when (activeTab) {
                            Tab.REAGENTS -> selectedReagent = 0
                            Tab.RECIPES  -> selectedRecipe = 0
                            Tab.RUNES    -> selectedRune = 0
                            Tab.RITUALS  -> selectedRitual = 0
                        }
                        rebuildFilters()
                        return true
                    }
                }
            }
        }

        // List item click
        val rowH = 20
        if (mx in listLeft.toDouble()..(listLeft + listWidth).toDouble() && my in listTop.toDouble()..(listTop + listHeight).toDouble()) {
            // Rows are counted from the scroll offset. With listScroll 5, a click 45 px below
            // listTop hits row 45 / 20 = 2, which is index 7. Indexes past the list end fail the
            // range checks, but the click is still consumed.
            val idx = listScroll + ((my - listTop) / rowH).toInt()
            when (activeTab) {
                Tab.REAGENTS -> if (idx in filteredReagents.indices) { selectedReagent = idx; contentScroll = 0 }
                Tab.RECIPES  -> if (idx in filteredRecipes.indices)  { selectedRecipe = idx; contentScroll = 0 }
                Tab.RUNES    -> if (idx in filteredRunes.indices) {
                    selectedRune = idx; contentScroll = 0
                    // Selecting only hints; the Add button places it in the circle
                    filteredRunes.getOrNull(idx)?.let {
                        status = "Selected ${it.name}. Click Add to place it in the circle."
                    }
                }
                Tab.RITUALS  -> if (idx in ritualListItems.indices)  { selectedRitual = idx; contentScroll = 0 }
            }
            // Refreshes the Add button, whose label and enabled flag depend on the newly selected
            // rune.
            rebuildActionButtons()
            return true
        }

        // The hit-test is inclusive on both edges, matching the hover test in drawActionButtons.
        // After the action runs, the buttons are rebuilt so their enabled flags reflect a changed
        // circle.
        actionButtons.firstOrNull { it.enabled && mx >= it.x && mx <= it.x + it.w && my >= it.y && my <= it.y + it.h }?.let {
            it.onClick.invoke()
            rebuildActionButtons()
            return true
        }

        return super.mouseClicked(mx, my, button)
    }

    /**
     * Returns no items for a tab that is not enabled, which both hides the sub-tab row in
     * drawSubTabs and turns off its clicks.
     */
    private fun subTabItems(): List<String> = when (activeTab) {
        Tab.REAGENTS -> if (isTabEnabled(Tab.REAGENTS)) CodexData.SIGNS else emptyList()
        Tab.RECIPES  -> if (isTabEnabled(Tab.RECIPES)) CodexData.RECIPE_CATEGORIES else emptyList()
        Tab.RUNES    -> if (isTabEnabled(Tab.RUNES)) CodexData.RUNE_CATEGORIES else emptyList()
        Tab.RITUALS  -> if (isTabEnabled(Tab.RITUALS)) CodexData.RITUAL_SUBTABS else emptyList()
    }

    // ── Render ────────────────────────────────────────────────────────────────

    override fun method_25394(context: class_332, mx: Int, my: Int, delta: Float) {
        // Buttons are rebuilt every frame so their state follows the section flags and any circle
        // edits. Drawing order sets the layering: panels first, then the disabled message, the
        // buttons and the circle strip, then child widgets (which include the search field), and
        // finally the fade wash, which reducedMotion switches off.
        rebuildActionButtons()
        drawFrame(context)
        drawTabs(context, mx, my)
        drawSubTabs(context, mx, my)
        drawListPanel(context, mx, my)
        drawDetailPanel(context)
        if (!hasAnyEnabledTab()) {
            context.method_27534(
                field_22793,
                class_2561.method_43470("Material Alphabet sections are currently disabled."),
                detailLeft + detailWidth / 2, detailTop + detailHeight / 2 - 6, 0xFF5A5A30.toInt(),
            )
        }
        drawActionButtons(context, mx, my)
        drawCircleComposer(context)
        method_25396().forEach { child ->
            if (child is class_4068) child.method_25394(context, mx, my, delta)
        }
        if (!ctx.config.current.ui.reducedMotion) drawOpenFadeWash(context)
    }

    /**
     * Lays the buttons out left to right from frameLeft. With frameWidth 980, bw = max(72, 98) =
     * 98 and the wide button is 126 px, so the buttons start at offsets 0, 104, 208, 340 and 444.
     * Below a frameWidth of 720, bw stays at the 72 px minimum.
     */
    private fun rebuildActionButtons() {
        val gap = 6
        val h = 20
        val bw = maxOf(72, frameWidth / 10)
        val compactW = bw
        val wideCompactW = bw + 28
        val startX = frameLeft
        val selectedRuneName = filteredRunes.getOrNull(selectedRune)?.name
        // Add is enabled only on the Runes tab, with a rune selected that is not yet in the
        // circle.
        val addEnabled = activeTab == Tab.RUNES && selectedRuneName != null && selectedRuneName !in circleRunes
        // The label reads Added only when Add is disabled because the selected rune is already
        // placed; in every other disabled case it stays Add.
        val addLabel = if (activeTab != Tab.RUNES || selectedRuneName == null || addEnabled) "Add" else "Added"
        actionButtons = listOf(
            ActionButton(addLabel, startX, buttonRowY, compactW, h, addEnabled) { addSelectedRuneToCircle() },
            ActionButton("Copy", startX + compactW + gap, buttonRowY, compactW, h, true) { copySelected() },
            ActionButton("Clear Circle", startX + (compactW + gap) * 2, buttonRowY, wideCompactW, h, circleRunes.isNotEmpty()) {
                // Clear and Delete change the circle list in place, and both buttons are disabled
                // while the circle is empty.
                circleRunes.clear(); status = "Circle cleared"
            },
            ActionButton("Delete", startX + (compactW + gap) * 2 + wideCompactW + gap, buttonRowY, compactW, h, circleRunes.isNotEmpty()) {
                // Checked again inside the action, because the enabled flag was fixed when the
                // button list was built. Delete always removes the most recently added rune.
                if (circleRunes.isNotEmpty()) {
                    val removed = circleRunes.removeAt(circleRunes.lastIndex)
                    status = "Removed $removed"
                }
            },
            ActionButton("Close", startX + (compactW + gap) * 3 + wideCompactW + gap, buttonRowY, compactW, h, true) { method_25419() },
        )
    }

    /**
     * Enabled buttons go through TabButton.render and are never shown as active. Disabled ones get
     * a flat fill, one-pixel edge lines in two colours, and a centred label.
     */
    private fun drawActionButtons(dc: class_332, mx: Int, my: Int) {
        actionButtons.forEach { button ->
            val hovered = mx in button.x..(button.x + button.w) && my in button.y..(button.y + button.h)
            if (button.enabled) {
                TabButton.render(dc, field_22793, button.x, button.y, button.w, button.h, button.label, false, hovered)
            } else {
                dc.method_25294(button.x, button.y, button.x + button.w, button.y + button.h, 0xFF2A2A14.toInt())
                dc.method_25294(button.x, button.y, button.x + button.w, button.y + 1, 0xFF1A1A0A.toInt())
                dc.method_25294(button.x, button.y, button.x + 1, button.y + button.h, 0xFF1A1A0A.toInt())
                dc.method_25294(button.x, button.y + button.h - 1, button.x + button.w, button.y + button.h, 0xFF4A4A28.toInt())
                dc.method_25294(button.x + button.w - 1, button.y, button.x + button.w, button.y + button.h, 0xFF4A4A28.toInt())
                val label = button.label
                val tw = field_22793.method_1727(label)
                dc.method_51439(field_22793, class_2561.method_43470(label), button.x + (button.w - tw) / 2, button.y + 7, 0xFF5A5A30.toInt(), false)
            }
        }
    }

    /**
     * Keeps names in the circle unique; a rune that is already present only updates status.
     */
    private fun addSelectedRuneToCircle() {
        val rune = filteredRunes.getOrNull(selectedRune) ?: return
        if (rune.name in circleRunes) {
            status = "${rune.name} is already in the circle"
        } else {
            circleRunes.add(rune.name)
            status = "Added ${rune.name} to circle"
        }
    }

    /**
     * The strip grows leftward from the frame's right edge, with the newest rune nearest that
     * edge. It stops at the first entry whose left edge would cross the frame's horizontal
     * midpoint, so the oldest runes are the ones dropped when space runs out. Each entry is a 12
     * px texture if RUNE_TEXTURES has the name, otherwise the RuneGlyphFont text, otherwise a
     * short label.
     */
    private fun drawCircleComposer(dc: class_332) {
        if (circleRunes.isEmpty()) return
        val rowY = buttonRowY + 2
        val iconSize = 12
        val gap = 2
        // Draw circle rune sequence right-to-left at the right end of the button row
        var x = frameLeft + frameWidth
        for (i in circleRunes.indices.reversed()) {
            val name = circleRunes[i]
            val glyphText = RuneGlyphFont.textForRuneName(name)
            val tex = RUNE_TEXTURES[name]
            if (tex != null) {
                // A texture entry takes 12 + 2 = 14 px. With frameWidth 980, 35 of them fit before
                // x would pass frameLeft + 490.
                x -= iconSize + gap
                if (x < frameLeft + frameWidth / 2) break
                dc.method_25290(GUI_TEXTURED, tex, x, rowY, 0f, 0f, iconSize, iconSize, iconSize, iconSize)
            } else if (glyphText != null) {
                // Glyph width plus 3 px of padding on each side, with the text drawn 3 px in.
                val gw = field_22793.method_27525(glyphText) + 6
                x -= gw + gap
                if (x < frameLeft + frameWidth / 2) break
                dc.method_51439(field_22793, glyphText, x + 3, rowY + 4, 0xFFC8C8A0.toInt(), false)
            } else {
                // Short name fallback
                val label = if (name.length > 4) name.take(3) + "." else name
                // Names longer than 4 characters shorten to 3 characters plus a dot, so Sample
                // becomes Sam.; names of 4 or fewer stay whole.
                val lw = field_22793.method_1727(label) + 4
                x -= lw + gap
                if (x < frameLeft + frameWidth / 2) break
                dc.method_51439(field_22793, class_2561.method_43470(label), x + 2, rowY + 4, 0xFFC8C8A0.toInt(), false)
            }
        }
        val countLabel = "${circleRunes.size}"
        val cw = field_22793.method_1727(countLabel)
        // The count sits 6 px left of the last drawn entry. If the loop broke, x is already left
        // of the midpoint, so the count is skipped whenever the strip overflowed.
        val countX = x - cw - 6
        if (countX > frameLeft + frameWidth / 2)
            dc.method_51439(field_22793, class_2561.method_43470(countLabel), countX, rowY + 4, 0xFF9A9A70.toInt(), false)
    }

    /**
     * The outer fill spans the full frame width and reaches 2 px beyond the panels on every side,
     * so it shows as a border around both panels and in the 6 px gap between them.
     */
    private fun drawFrame(dc: class_332) {
        dc.method_25294(frameLeft - 2, listTop - 2, frameLeft + frameWidth + 2, listTop + listHeight + 2, 0xFFB8B87A.toInt())
        dc.method_25294(listLeft, listTop, listLeft + listWidth, listTop + listHeight, 0xFF2E2E18.toInt())
        dc.method_25294(detailLeft, detailTop, detailLeft + detailWidth, detailTop + detailHeight, 0xF0D4D4A0.toInt())
    }

    /**
     * Uses the same width formula as mouseClicked. Disabled tabs are drawn as a flat box with a
     * centred label and bypass TabButton, so they never show a hover or active state.
     */
    private fun drawTabs(dc: class_332, mx: Int, my: Int) {
        val tabs = visibleTabs()
        if (tabs.isEmpty()) return
        val gap = 4; val tw = (frameWidth - gap * (tabs.size - 1)) / tabs.size
        tabs.forEachIndexed { i, t ->
            val tx = frameLeft + i * (tw + gap)
            val enabled = isTabEnabled(t)
            if (!enabled) {
                dc.method_25294(tx, tabY, tx + tw, tabY + tabHeight, 0xFF2A2A14.toInt())
                val labelW = field_22793.method_1727(t.label)
                dc.method_51439(
                    field_22793,
                    class_2561.method_43470(t.label),
                    tx + (tw - labelW) / 2,
                    tabY + 6,
                    0xFF5A5A30.toInt(),
                    false,
                )
                return@forEachIndexed
            }
            TabButton.render(
                dc,
                field_22793,
                tx,
                tabY,
                tw,
                tabHeight,
                t.label,
                t == activeTab,
                mx in tx..(tx + tw) && my in tabY..(tabY + tabHeight),
            )
        }
    }

    /**
     * The rune tab has its own branch: its labels pass through runeCategoryLabel and
     * TabButton.resolveLabel, fitted to tw minus 8 px, keyed per category, and given the
     * reducedMotion setting from config. On the other tabs a label is abbreviated only when it
     * does not fit in tw minus 8 px.
     */
    private fun drawSubTabs(dc: class_332, mx: Int, my: Int) {
        val items = subTabItems()
        if (items.isEmpty()) return
        val current = when (activeTab) {
            Tab.REAGENTS -> activeSign
            Tab.RECIPES -> activeRecipeCat
            Tab.RUNES -> activeRuneCat
            Tab.RITUALS -> activeRitualSub
        }
        val gap = 3; val tw = (frameWidth - gap * (items.size - 1)) / items.size
        items.forEachIndexed { i, item ->
            val tx = frameLeft + i * (tw + gap)
            val sel = item == current
            if (activeTab == Tab.RUNES) {
                val hovered = mx in tx..(tx + tw) && my in subTabY..(subTabY + subTabHeight)
                val bg = if (sel) 0x60B8B87A else 0xFF2A2A14.toInt()
                dc.method_25294(tx, subTabY, tx + tw, subTabY + subTabHeight, bg)
                val labelText = TabButton.resolveLabel(
                    tr = field_22793,
                    label = runeCategoryLabel(item),
                    maxWidth = (tw - 8).coerceAtLeast(1),
                    active = sel || hovered,
                    typewriter = true,
                    typewriterKey = "sharedcodex.runes.$item",
                    reducedMotion = ctx.config.current.ui.reducedMotion,
                )
                val lw = field_22793.method_1727(labelText)
                val color = if (sel) 0xFFE8C84A.toInt() else 0xFF5A5A30.toInt()
                dc.method_51439(field_22793, class_2561.method_43470(labelText), tx + (tw - lw) / 2, subTabY + 4, color, false)
                return@forEachIndexed
            }
            val bg = when {
                // The selected reagent sub-tab is tinted with the sign's RGB at alpha 0x60. Only
                // the label colour chosen below uses the opaque sign colour.
                sel && activeTab == Tab.REAGENTS -> 0x60000000 or (signColor(item) and 0x00FFFFFF)
                sel -> 0x60B8B87A
                else -> 0xFF2A2A14.toInt()
            }
            dc.method_25294(tx, subTabY, tx + tw, subTabY + subTabHeight, bg)
            // With 6 items and frameWidth 484, tw = (484 - 15) / 6 = 78, so any label wider than
            // 70 px is abbreviated.
            val label = if (tw < field_22793.method_1727(item) + 8) abbreviate(item) else item
            val lw = field_22793.method_1727(label)
            val color = when {
                sel && activeTab == Tab.REAGENTS -> signColor(item)
                sel -> 0xFFE8C84A.toInt()
                else -> 0xFF5A5A30.toInt()
            }
            dc.method_51439(field_22793, class_2561.method_43470(label), tx + (tw - lw) / 2, subTabY + 4, color, false)
        }
    }

    /**
     * Drops the trailing word Runes from three category names and passes every other name through
     * unchanged.
     */
    private fun runeCategoryLabel(label: String): String = when (label) {
        "Primary Matter" -> "Primary Matter"
        "Secondary Matter" -> "Secondary Matter"
        "Primary States" -> "Primary States"
        "Secondary States" -> "Secondary States"
        "Primary Concepts" -> "Primary Concepts"
        "Secondary Concepts" -> "Secondary Concepts"
        "Force Runes" -> "Force"
        "Totality Runes" -> "Totality"
        "Existence Runes" -> "Existence"
        else -> label
    }

    /**
     * Known names map to fixed short forms. Any other name is cut to its first 7 characters, which
     * may still be wider than the tab.
     */
    private fun abbreviate(s: String): String = when (s) {
        "Primary Matter" -> "Pri.Mat"; "Secondary Matter" -> "Sec.Mat"
        "Primary States" -> "Pri.St"; "Secondary States" -> "Sec.St"
        "Primary Concepts" -> "Pri.Con"; "Secondary Concepts" -> "Sec.Con"
        "Force Runes" -> "Force"; "Mathematical" -> "Math."
        "Totality Runes" -> "Total."; "Existence Runes" -> "Exist."
        "Compound" -> "Comp."; "Bloodbending" -> "Blood."; "Pallid Rites" -> "Rites"
        "Biological" -> "Bio."; else -> s.take(7)
    }

    // ── List rendering ────────────────────────────────────────────────────────

    private fun drawListPanel(dc: class_332, mx: Int, my: Int) {
        // visible counts full rows only: listHeight 182 gives 9, so a partial tenth row is never
        // drawn. Rows start at listScroll, and idx maps each row back to its filtered-list index
        // for the selection highlight.
        val rowH = 20; val visible = listHeight / rowH
        when (activeTab) {
            Tab.REAGENTS -> {
                filteredReagents.drop(listScroll).take(visible).forEachIndexed { vi, r ->
                    val idx = vi + listScroll; val y = listTop + vi * rowH
                    val hov = mx in listLeft..(listLeft + listWidth) && my in y..(y + rowH)
                    drawRow(dc, y, idx == selectedReagent, hov)
                    // Sign color pip on left
                    val signColor = signColor(r.signs.firstOrNull() ?: "Mundane")
                    dc.method_25294(listLeft + 3, y + 4, listLeft + 6, y + rowH - 4, 0xFF000000.toInt() or signColor)
                    // The name's width leaves space for the N marker at the right, and trim never
                    // goes below 16 px.
                    dc.method_51439(field_22793, class_2561.method_43470(trim(r.name, listWidth - 48)), listLeft + 10, y + 6, 0xFFE8C84A.toInt(), false)
                    if (r.noded) dc.method_51439(field_22793, class_2561.method_43470("N"), listLeft + listWidth - 12, y + 6, 0xFF5A5A30.toInt(), false)
                }
            }
            Tab.RECIPES -> {
                filteredRecipes.drop(listScroll).take(visible).forEachIndexed { vi, rec ->
                    val idx = vi + listScroll; val y = listTop + vi * rowH
                    val hov = mx in listLeft..(listLeft + listWidth) && my in y..(y + rowH)
                    drawRow(dc, y, idx == selectedRecipe, hov)
                    dc.method_51439(field_22793, class_2561.method_43470(trim(rec.name, listWidth - 56)), listLeft + 6, y + 6, 0xFFE8C84A.toInt(), false)
                    // Tier sits 24 px from the right edge and ST 46 px from it, both inside the 56
                    // px kept clear of the name.
                    dc.method_51439(field_22793, class_2561.method_43470("T${rec.tier}"), listLeft + listWidth - 24, y + 6, 0xFF9A9A70.toInt(), false)
                    if (rec.st) dc.method_51439(field_22793, class_2561.method_43470("ST"), listLeft + listWidth - 46, y + 6, 0xFFC08060.toInt(), false)
                }
            }
            Tab.RUNES -> {
                filteredRunes.drop(listScroll).take(visible).forEachIndexed { vi, rune ->
                    val idx = vi + listScroll; val y = listTop + vi * rowH
                    val hov = mx in listLeft..(listLeft + listWidth) && my in y..(y + rowH)
                    drawRow(dc, y, idx == selectedRune, hov)
                    // Circle composer indicator
                    val inCircle = rune.name in circleRunes
                    // Filled marker when the rune name is in the circle and hollow otherwise, so
                    // the list mirrors the composer.
                    dc.method_51439(field_22793, class_2561.method_43470(if (inCircle) "◆" else "◇"), listLeft + 4, y + 6, if (inCircle) 0xFFE8C84A.toInt() else 0xFF5A5A30.toInt(), false)
                    // 2D rune icon + name
                    val smallTex = RUNE_TEXTURES[rune.name]
                    // The name shifts right by 16 px only when a texture exists, and its trim
                    // width shrinks by the same amount.
                    val nameX = if (smallTex != null) {
                        dc.method_25290(GUI_TEXTURED, smallTex, listLeft + 14, y + 3, 0f, 0f, 14, 14, 14, 14)
                        listLeft + 30
                    } else {
                        listLeft + 14
                    }
                    dc.method_51439(field_22793, class_2561.method_43470(trim(rune.name, listWidth - nameX + listLeft - 8)), nameX, y + 6, 0xFFE8C84A.toInt(), false)
                }
            }
            Tab.RITUALS -> {
                ritualListItems.drop(listScroll).take(visible).forEachIndexed { vi, item ->
                    val idx = vi + listScroll; val y = listTop + vi * rowH
                    val hov = mx in listLeft..(listLeft + listWidth) && my in y..(y + rowH)
                    drawRow(dc, y, idx == selectedRitual, hov)
                    when (item) {
                        is CodexData.PallidRite -> {
                            dc.method_51439(field_22793, class_2561.method_43470(trim(item.name, listWidth - 56)), listLeft + 6, y + 6, 0xFFE8C84A.toInt(), false)
                            // The tier letter is the first character of tier, and only Greater
                            // gets the second colour.
                            val tc = if (item.tier == "Greater") 0xFFC08060.toInt() else 0xFF8A9A6A.toInt()
                            dc.method_51439(field_22793, class_2561.method_43470(item.tier.take(1)), listLeft + listWidth - 14, y + 6, tc, false)
                        }
                        is CodexData.Bloodbend -> {
                            dc.method_51439(field_22793, class_2561.method_43470(trim(item.name, listWidth - 56)), listLeft + 6, y + 6, 0xFFE8C84A.toInt(), false)
                            // C marks entries whose isAbility is true, matching the Combat label
                            // in bbDetail.
                            if (item.isAbility) dc.method_51439(field_22793, class_2561.method_43470("C"), listLeft + listWidth - 14, y + 6, 0xFFC06040.toInt(), false)
                        }
                        is CodexData.MetaRite -> {
                            dc.method_51439(field_22793, class_2561.method_43470(trim(item.name, listWidth - 56)), listLeft + 6, y + 6, 0xFFE8C84A.toInt(), false)
                            // The rite text is trimmed to 40 px and starts 46 px from the right
                            // edge.
                            dc.method_51439(field_22793, class_2561.method_43470(trim(item.rite, 40)), listLeft + listWidth - 46, y + 6, 0xFF9A9A70.toInt(), false)
                        }
                        is CodexData.GenusUnit -> {
                            dc.method_51439(field_22793, class_2561.method_43470(trim(item.type, listWidth - 28)), listLeft + 6, y + 6, 0xFFC8C8A0.toInt(), false)
                            dc.method_51439(field_22793, class_2561.method_43470("${item.units}u"), listLeft + listWidth - 22, y + 6, 0xFFE8C84A.toInt(), false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills 19 of the 20 px row so that a 1 px line separates rows. Selection takes precedence
     * over hover.
     */
    private fun drawRow(dc: class_332, y: Int, sel: Boolean, hov: Boolean) {
        val bg = when { sel -> 0x60B8B87A; hov -> 0x30B8B87A; else -> 0xFF2A2A14.toInt() }
        dc.method_25294(listLeft, y, listLeft + listWidth, y + 19, bg)
    }

    // ── Detail panel ──────────────────────────────────────────────────────────

    private fun drawDetailPanel(dc: class_332) {
        val lines: List<class_5481> = detailLines()
        // The rune picture is drawn only while the detail is scrolled to the top, so it disappears
        // along with the header lines once the user scrolls. It is 48 px square, placed 12 px from
        // the right edge and 8 px below the top.
        if (activeTab == Tab.RUNES && contentScroll == 0) {
            val rune = filteredRunes.getOrNull(selectedRune)
            val tex = rune?.let { RUNE_TEXTURES[it.name] }
            if (tex != null) {
                val sz = RUNE_TEX_SIZE
                val texX = detailLeft + detailWidth - sz - 12
                val texY = detailTop + 8
                dc.method_25290(GUI_TEXTURED, tex, texX, texY, 0f, 0f, sz, sz, sz, sz)
            }
        }
        val lineH = 14
        // The same count the scroll clamp uses; lines start 12 px below the top and are 14 px
        // apart.
        val visible = (detailHeight - 18) / lineH
        lines.drop(contentScroll).take(visible).forEachIndexed { idx, l ->
            dc.method_51430(field_22793, l, detailLeft + 10, detailTop + 12 + idx * lineH, 0xFF2A2A10.toInt(), false)
        }
    }

    /**
     * Builds plain strings first and wraps them once at the end. The Mundane extraction is always
     * listed, and each other sign adds its extraction only when CodexData.EXTRACTIONS has a
     * matching entry.
     */
    private fun reagentDetail(r: R?): List<class_5481> {
        if (r == null) return wrapLines(listOf("Select a reagent."))
        val lines = mutableListOf<String>()
        lines += r.name
        lines += ""
        lines += "Item: ${r.item}"
        lines += if (r.noded) "Type: Noded herb" else "Type: Special / Creature reagent"
        lines += "Signs: ${r.signs.joinToString(", ")}"
        lines += ""
        lines += "$divider Symbols $divider"
        r.symbols.forEach { s -> lines += "  ${s.sign}  ${s.name}  ×${s.count}" }
        lines += ""
        lines += "$divider Extraction $divider"
        // first throws if EXTRACTIONS has no Mundane entry, so that entry is required.
        val mundaneStd = CodexData.EXTRACTIONS.first { it.sign == "Mundane" }
        lines += "Mundane: ${mundaneStd.desc}"
        r.signs.filter { it != "Mundane" }.forEach { sign ->
            CodexData.EXTRACTIONS.firstOrNull { it.sign == sign }?.let { ext ->
                lines += "${ext.sign}: ${ext.desc}"
            }
        }
        return wrapLines(lines)
    }

    /**
     * A recipe with no requirements ends after its description and skips both symbol sections.
     */
    private fun recipeDetail(rec: Rec?): List<class_5481> {
        if (rec == null) return wrapLines(listOf("Select a recipe."))
        val lines = mutableListOf<String>()
        lines += rec.name
        lines += ""
        lines += "Tier ${rec.tier}  ·  ${rec.cat}${if (rec.st) "  ·  ST Required" else ""}"
        if (rec.base.isNotBlank()) lines += "Base: ${rec.base}"
        lines += ""
        lines += rec.desc
        if (rec.reqs.isEmpty()) return wrapLines(lines)
        lines += ""
        lines += "$divider Required Symbols $divider"
        rec.reqs.forEach { r -> lines += "  ${r.sign}  ${r.name}  ×${r.count}" }
        lines += ""
        lines += "$divider Suggested Reagents $divider"
        // Requirements with the same sign, name and count are listed under Required Symbols each
        // time but get only one suggestion block. Suggestions are looked up by symbol name alone
        // and capped at 3 reagents.
        val shownSymbols = mutableSetOf<String>()
        rec.reqs.forEach { req ->
            val key = "${req.sign} ${req.name} ×${req.count}"
            if (key in shownSymbols) return@forEach
            shownSymbols += key
            val reagents = CodexData.reagentsForSymbol(req.name).take(3)
            lines += "$key:"
            if (reagents.isEmpty()) {
                lines += "  (no standard reagent)"
            } else {
                reagents.forEach { (r, s, _) ->
                    lines += "  ${r.name} ×${s.count} [${s.sign}]${if (r.noded) " Noded" else ""}"
                }
            }
        }
        return wrapLines(lines)
    }

    /**
     * Lists every reagent that CodexData.reagentsForSymbol finds for the rune name, with no cap,
     * unlike recipeDetail. When the circle is not empty, the whole circle is appended in insertion
     * order.
     */
    private fun runeDetail(rune: Rune?): List<class_5481> {
        if (rune == null) return wrapLines(listOf("Select a rune. Use Add to place it in circle."))
        val lines = mutableListOf<String>()
        lines += rune.name
        lines += "Category: ${rune.category}"
        lines += ""
        lines += "Symbolic: ${rune.symbolic}"
        lines += ""
        lines += rune.desc
        val reagents = CodexData.reagentsForSymbol(rune.name)
        if (reagents.isNotEmpty()) {
            lines += ""
            lines += "$divider Found in Reagents $divider"
            reagents.forEach { (r, s, sign) ->
                lines += "  ${r.name}  $sign ×${s.count}${if (r.noded) " [Noded]" else ""}"
            }
        }
        // Show current circle
        if (circleRunes.isNotEmpty()) {
            lines += ""
            lines += "$divider Circle Composer (${circleRunes.size} runes) $divider"
            lines += circleRunes.joinToString(", ")
        }
        return wrapLines(lines)
    }

    /**
     * Genus has no per-item detail: a selected unit and an empty Genus list both show the full
     * genusRef page. The other sub-tabs show a prompt when nothing is selected.
     */
    private fun ritualDetail(): List<class_5481> {
        val item = ritualListItems.getOrNull(selectedRitual)
        if (item == null) return if (activeRitualSub == "Genus") genusRef() else wrapLines(listOf("Select an entry."))
        return when (item) {
            is CodexData.PallidRite -> riteDetail(item)
            is CodexData.Bloodbend  -> bbDetail(item)
            is CodexData.MetaRite   -> metaDetail(item)
            is CodexData.GenusUnit  -> genusRef()
            else -> wrapLines(listOf("Select an entry."))
        }
    }

    /**
     * Each roll table prints its label, then one indented line per outcome and range pair.
     * Subtypes appear only when present, each followed by a blank line.
     */
    private fun riteDetail(r: CodexData.PallidRite): List<class_5481> {
        val lines = mutableListOf<String>()
        lines += r.name
        lines += ""
        lines += "Tier: ${r.tier}  ·  Genus: ${r.minGenus}u min, ${r.recommendedGenus}u recommended"
        lines += "Max Symbols: ${r.maxSymbols}  ·  Cooldown: ${r.duration}"
        if (r.anointed) lines += "Anointed: Yes"
        lines += ""
        lines += r.description
        lines += ""
        lines += "Required Runes: ${r.baseRune}"
        lines += ""
        lines += "$divider Roll Thresholds (d20) $divider"
        r.rollTable.forEach { t ->
            lines += "${t.label}:"
            t.entries.forEach { (outcome, range) -> lines += "  $outcome: $range" }
        }
        if (r.subtabs.isNotEmpty()) {
            lines += ""
            lines += "$divider Subtypes $divider"
            r.subtabs.forEach { s ->
                lines += s.name
                lines += "  Runes: ${s.runes}"
                lines += "  ${s.desc}"
                lines += ""
            }
        }
        lines += ""
        lines += "$divider Notes $divider"
        lines += r.notes
        return wrapLines(lines)
    }

    /**
     * The Combat or Noncombat label follows isAbility, the same flag that draws C in the list.
     */
    private fun bbDetail(bb: CodexData.Bloodbend): List<class_5481> {
        val lines = mutableListOf<String>()
        lines += bb.name
        lines += ""
        lines += "Tier: ${bb.tier}  ·  ${if (bb.isAbility) "Combat" else "Noncombat"}"
        lines += "Genus Cost: ${bb.cost}"
        lines += ""
        lines += bb.description
        lines += ""
        lines += "$divider Notes $divider"
        lines += bb.notes
        return wrapLines(lines)
    }

    private fun metaDetail(m: CodexData.MetaRite): List<class_5481> {
        val lines = mutableListOf<String>()
        lines += m.name
        lines += ""
        lines += "Type: ${m.rite}  ·  Lead: ${m.leadRequirement}"
        lines += ""
        lines += m.description
        return wrapLines(lines)
    }

    /**
     * A fixed reference page built from four CodexData tables regardless of selection; the
     * recovery and modifier entries are destructured as pairs.
     */
    private fun genusRef(): List<class_5481> {
        val lines = mutableListOf<String>()
        lines += "Genus Reference"
        lines += ""
        lines += "$divider Units by Entity $divider"
        CodexData.GENUS_UNITS.forEach { lines += "  ${it.units}u  —  ${it.type}" }
        lines += ""
        lines += "$divider Drain Effects $divider"
        CodexData.GENUS_EFFECTS.forEach { e ->
            lines += "${e.threshold}:"
            lines += "  ${e.effect}"
            lines += ""
        }
        lines += "$divider Recovery & Decay $divider"
        CodexData.RECOVERY_INFO.forEach { (l, t) -> lines += "$l: $t" }
        lines += ""
        lines += "$divider Roll Modifiers $divider"
        CodexData.ROLL_MODIFIERS.forEach { (m, t) -> lines += "  $m  $t" }
        lines += ""
        lines += "A natural roll of 1 always results in failure."
        return wrapLines(lines)
    }

    // ── Utilities ─────────────────────────────────────────────────────────────

    private fun wrapLines(lines: List<String>, maxW: Int = detailWidth - 20): List<class_5481> {
        // Each string is wrapped to maxW, which defaults to the detail width minus 20 px and is
        // read at call time, so it tracks the current layout. Blank strings are added directly as
        // one empty line so spacing rows survive wrapping.
        val font = field_22793
        val out = mutableListOf<class_5481>()
        lines.forEach { line ->
            if (line.isBlank()) { out += class_5481.method_30747("", class_2583.field_24360); return@forEach }
            out += font.method_1728(class_2561.method_43470(line), maxW)
        }
        return out
    }

    /**
     * Cuts text to fit px pixels, with px raised to at least 16 so that narrow panels still show
     * something.
     */
    private fun trim(text: String, px: Int): String = field_22793.method_27523(text, px.coerceAtLeast(16))

    /**
     * On the Runes tab, a non-empty circle takes precedence over the selection and is copied as a
     * comma-separated list. Genus units and empty selections give null, and the elvis return then
     * leaves the clipboard and status untouched.
     */
    private fun copySelected() {
        val text = when (activeTab) {
            Tab.REAGENTS -> filteredReagents.getOrNull(selectedReagent)?.name
            Tab.RECIPES  -> filteredRecipes.getOrNull(selectedRecipe)?.name
            Tab.RUNES    -> {
                if (circleRunes.isNotEmpty()) {
                    ctx.clipboard.copy(circleRunes.joinToString(", "))
                    status = "Circle copied: ${circleRunes.size} runes"
                    return
                }
                filteredRunes.getOrNull(selectedRune)?.name
            }
            Tab.RITUALS  -> when (val item = ritualListItems.getOrNull(selectedRitual)) {
                is CodexData.PallidRite -> item.name
                is CodexData.Bloodbend  -> item.name
                is CodexData.MetaRite   -> item.name
                else -> null
            }
        } ?: return
        ctx.clipboard.copy(text); status = "Copied: $text"
    }

    /**
     * Marker that frames every section heading in the detail pages.
     */
    private val divider = "- * -"

    companion object {
        /**
         * Keyed by exact sign name; signColor strips compound names before the lookup.
         */
        private val SIGN_COLORS: Map<String, Int> = mapOf(
            "Fire"   to 0xFFE08060.toInt(),
            "Water"  to 0xFF60A0D8.toInt(),
            "Earth"  to 0xFF80B050.toInt(),
            "Air"    to 0xFFD8C050.toInt(),
            "Aether" to 0xFFA070D0.toInt(),
            "Mundane" to 0xFF9A9A70.toInt(),
        )
        /**
         * A compound sign uses only the part before its first ampersand, so Fire & Water resolves
         * to Fire. Unknown names get the same value as Mundane.
         */
        fun signColor(sign: String): Int {
            if (sign.contains("&")) return signColor(sign.substringBefore("&").trim())
            return SIGN_COLORS[sign] ?: 0xFF9A9A70.toInt()
        }

        // ── Rune textures ────────────────────────────────────────────────────────
        private val GUI_TEXTURED: RenderPipeline = class_10799.field_56883
        /**
         * Side length of the rune picture in the detail panel; list rows use 14 px and the circle
         * strip uses 12 px.
         */
        private const val RUNE_TEX_SIZE = 48

        /**
         * Every rune texture lives under the lotcscholar namespace.
         */
        private fun id(path: String) = class_2960.method_60655("lotcscholar", path)
        /**
         * Keys must equal rune names exactly, because the list, the detail panel and the circle
         * strip all look textures up by name. Several names share a file: Strength and
         * Strong/Strength both use strength.png, and Weakness, Weak and Weaken all use
         * weakness.png. A name with no entry draws no icon in the list or detail panel, and in the
         * circle strip it uses glyph text or a short label instead.
         */
        val RUNE_TEXTURES: Map<String, class_2960> = mapOf(
            "Aether"          to id("textures/codex/runes/aether.png"),
            "Agility"         to id("textures/codex/runes/agility.png"),
            "Air"             to id("textures/codex/runes/air.png"),
            "Aqua Vitae"      to id("textures/codex/runes/aqua_vitae.png"),
            "Aurum"           to id("textures/codex/runes/aurum.png"),
            "Balance"         to id("textures/codex/runes/balance.png"),
            "Blindness"       to id("textures/codex/runes/blindness.png"),
            "Blood"           to id("textures/codex/runes/blood.png"),
            "Burning"         to id("textures/codex/runes/burning.png"),
            "Chaos"           to id("textures/codex/runes/chaos.png"),
            "Clarity"         to id("textures/codex/runes/clarity.png"),
            "Coldness"        to id("textures/codex/runes/coldness.png"),
            "Connection"      to id("textures/codex/runes/connection.png"),
            "Courage"         to id("textures/codex/runes/courage.png"),
            "Curtailment"     to id("textures/codex/runes/curtailment.png"),
            "Dark"            to id("textures/codex/runes/dark.png"),
            "Death"           to id("textures/codex/runes/death.png"),
            "Distilled Water" to id("textures/codex/runes/distilled_water.png"),
            "Earth"           to id("textures/codex/runes/earth.png"),
            "Endurance"       to id("textures/codex/runes/endurance.png"),
            "Fauna"           to id("textures/codex/runes/fauna.png"),
            "Fear"            to id("textures/codex/runes/fear.png"),
            "Fire"            to id("textures/codex/runes/fire.png"),
            "Flora"           to id("textures/codex/runes/flora.png"),
            "Freezing"        to id("textures/codex/runes/freezing.png"),
            "Grace"           to id("textures/codex/runes/grace.png"),
            "Growth"          to id("textures/codex/runes/growth.png"),
            "Heat"            to id("textures/codex/runes/heat.png"),
            "Impediment"      to id("textures/codex/runes/impediment.png"),
            "Instability"     to id("textures/codex/runes/instability.png"),
            "Lard"            to id("textures/codex/runes/lard.png"),
            "Lethargy"        to id("textures/codex/runes/lethargy.png"),
            "Life"            to id("textures/codex/runes/life.png"),
            "Light"           to id("textures/codex/runes/light.png"),
            "Mana"            to id("textures/codex/runes/mana.png"),
            "Order"           to id("textures/codex/runes/order.png"),
            "Peace"           to id("textures/codex/runes/peace.png"),
            "Poison"          to id("textures/codex/runes/poison.png"),
            "Purity"          to id("textures/codex/runes/purity.png"),
            "Rage"            to id("textures/codex/runes/rage.png"),
            "Reduction"       to id("textures/codex/runes/reduction.png"),
            "Rigidity"        to id("textures/codex/runes/rigidity.png"),
            "Separation"      to id("textures/codex/runes/separation.png"),
            "Silence"         to id("textures/codex/runes/silence.png"),
            "Slowness"        to id("textures/codex/runes/slowness.png"),
            "Sound"           to id("textures/codex/runes/sound.png"),
            "Space"           to id("textures/codex/runes/space.png"),
            "Strength"        to id("textures/codex/runes/strength.png"),
            "Swiftness"       to id("textures/codex/runes/swiftness.png"),
            "Time"            to id("textures/codex/runes/time.png"),
            "Vigour"          to id("textures/codex/runes/vigour.png"),
            "Water"           to id("textures/codex/runes/water.png"),
            "Weakness"        to id("textures/codex/runes/weakness.png"),
            "Astral"          to id("textures/codex/runes/astral.png"),
            "Creation"        to id("textures/codex/runes/creation.png"),
            "Destruction"     to id("textures/codex/runes/destruction.png"),
            "Lunar"           to id("textures/codex/runes/lunar.png"),
            "Solar"           to id("textures/codex/runes/solar.png"),
            "The Mortal Plane" to id("textures/codex/runes/matter.png"),
            "Pull/Draining"    to id("textures/codex/runes/pull_draining.png"),
            "Push/Giving"      to id("textures/codex/runes/push_giving.png"),
            "Strong/Strength"  to id("textures/codex/runes/strength.png"),
            "Weak"             to id("textures/codex/runes/weakness.png"),
            "Weaken"           to id("textures/codex/runes/weakness.png"),
            "Binding"          to id("textures/codex/runes/binding.png"),
            "Divinity"         to id("textures/codex/runes/divinity.png"),
            "Draining"         to id("textures/codex/runes/draining.png"),
            "Ethereal"         to id("textures/codex/runes/ethereal.png"),
            "Flesh"            to id("textures/codex/runes/flesh.png"),
            "Lightning"        to id("textures/codex/runes/lightning.png"),
            "Metal"            to id("textures/codex/runes/metal.png"),
            "Mortality"        to id("textures/codex/runes/mortality.png"),
            "Power"            to id("textures/codex/runes/power.png"),
            "Sacrosanctum"     to id("textures/codex/runes/sacrosanctum.png"),
            "Transcendence"    to id("textures/codex/runes/transcendence.png"),
        )
    }
}
