/*
 * Builds a two-pane hub: a sidebar of navigation entries (overview, one entry per module grouped
 * by category, chat log and settings) and a content pane whose drawing and click handling both
 * switch on sidebarState.selectedId. Clicks, wheel events and rendering each recompute the same
 * pixel geometry for cards, buttons and rows, so a layout change in a render method needs the same
 * change in mouseClicked. Settings rows and text fields are rebuilt by buildSettingsWidgets
 * whenever the selection changes or a settings toggle or button fires. Three scroll offsets
 * (sidebar, overview, settings) are clamped on wheel, on scrollbar drag and during rendering. A
 * scrollbar drag is captured on left press, applied in mouseDragged and cleared on release.
 */
package com.brinotix.lotcscholar.ui.screens

import com.brinotix.lotcscholar.core.BuildInfo
import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.ClientModule
import com.brinotix.lotcscholar.core.HasKeybinds
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.HasSettings
import com.brinotix.lotcscholar.core.ModuleCategory
import com.brinotix.lotcscholar.core.ModuleManager
import com.brinotix.lotcscholar.core.SettingsWidget
import com.brinotix.lotcscholar.ui.components.truncateToWidth
import com.brinotix.lotcscholar.ui.layout.ScreenLayout
import com.brinotix.lotcscholar.ui.widgets.ScrollState
import com.brinotix.lotcscholar.ui.widgets.SidebarNavWidget
import com.brinotix.lotcscholar.ui.widgets.ToggleWidget
import com.brinotix.lotcscholar.ui.widgets.WidgetBounds
import com.brinotix.lotcscholar.ui.widgets.drawThemedScrollbar
import com.mojang.blaze3d.pipeline.RenderPipeline
import net.minecraft.class_10799
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_437
import net.minecraft.class_5481

/**
 * parent and ctx go to ScholarScreen; ctx also supplies the config read and written by the
 * settings fields and the notification used when a module cannot be opened.
 */
class HubScreen(
    parent: class_437?,
    ctx: ClientContext
) : ScholarScreen(parent, ctx, "The Farglade") {

    /**
     * selectedId picks which page renders and which click branches apply; items is replaced
     * wholesale by buildNavItems.
     */
    private val sidebarState = SidebarNavWidget.SidebarState()
    /**
     * Row models in top-to-bottom order with unscrolled y values; only filled while the settings
     * page is selected.
     */
    private val settingsRows = mutableListOf<SettingsRowModel>()
    private val settingsFields = mutableListOf<class_342>()
    /**
     * Parallel to settingsFields: entry i is the unscrolled y of settingsFields[i], and
     * renderSettings indexes both lists together, so they must always be appended and cleared in
     * step.
     */
    private val settingsFieldBaseY = mutableListOf<Int>()
    private val settingsPasswordToggles = mutableListOf<PasswordRevealToggle>()
    /**
     * Pixel offset of the settings page, kept within 0..(settingsTotalH - content.h).
     */
    private var settingsScrollY = 0
    /**
     * Read by the password formatter each time it runs, so flipping it changes the masking without
     * rebuilding the field.
     */
    private var clientPasswordRevealed = false
    /**
     * Height of all settings rows measured from content.y, set at the end of buildSettingsWidgets.
     */
    private var settingsTotalH = 0
    private var overviewScrollY = 0
    /**
     * -1 forces the first wrap, because currentPatchnoteLines never produces a width below 100.
     */
    private var patchnoteWrapWidth = -1
    private val wrappedPatchnoteLines = mutableListOf<class_5481>()
    /**
     * Non-null only between a left press on a scrollbar track and the matching release.
     */
    private var scrollbarDrag: ScrollbarDragState? = null

    companion object {
        private const val ID_OVERVIEW = "overview"
        private const val ID_CHAT_LOG = "chat_log"
        private const val ID_SETTINGS = "settings"
        /**
         * Passed as both texture width and texture height when drawing the tree image.
         */
        private const val TREE_TEXTURE_SIZE = 671
        /**
         * Used both by the layout math in overviewListTopOffset and by the drawing in
         * renderOverview, which keeps the two in agreement.
         */
        private const val PATCHNOTE_LINE_HEIGHT = 10
        private val PATCHNOTE_PARAGRAPHS = listOf(
            "Deployed translator pipelines for Al'tahrn Durngo, Ancient Elven, Low Draconic, and Old Blah, and Ancient Elven."
        )
        private val GUI_TEXTURED: RenderPipeline = class_10799.field_56883
        private val TREE_TEXTURE: class_2960 = class_2960.method_60655("lotcscholar", "textures/ui/tree_overlay.png")

        /**
         * The "mod:" prefix is stripped with removePrefix in mouseClicked and renderContent, so
         * all three must use the same prefix.
         */
        private fun moduleId(mod: ClientModule) = "mod:${mod.id}"
    }

    /**
     * Re-wraps only when the derived width changes and otherwise returns the cached list; e.g.
     * contentWidth 300 wraps at 276, while contentWidth 100 gives 76, which is raised to the floor
     * of 100.
     */
    private fun currentPatchnoteLines(contentWidth: Int): List<class_5481> {
        val wrapWidth = (contentWidth - 24).coerceAtLeast(100)
        if (patchnoteWrapWidth != wrapWidth) {
            patchnoteWrapWidth = wrapWidth
            wrappedPatchnoteLines.clear()
            for (paragraph in PATCHNOTE_PARAGRAPHS) {
                wrappedPatchnoteLines += field_22793.method_1728(class_2561.method_43470(paragraph), wrapWidth)
            }
        }
        return wrappedPatchnoteLines
    }

    /**
     * Must match the vertical layout drawn in renderOverview; e.g. contentY 0, width 400, two
     * wrapped lines: logo 80, logoY 60, credit at 146, dynamic offset 164, so the 166 floor wins,
     * while three lines give 174.
     */
    private fun overviewListTopOffset(contentY: Int, contentWidth: Int): Int {
        val patchnoteY = contentY + 36
        val patchnoteLines = currentPatchnoteLines(contentWidth).size
        val logoSize = (contentWidth * 0.20f).toInt().coerceIn(68, 118)
        val logoY = patchnoteY + patchnoteLines * PATCHNOTE_LINE_HEIGHT + 4
        val developedByY = logoY + logoSize + 6
        val dynamicOffset = developedByY - contentY + 18
        return maxOf(166, dynamicOffset)
    }

    /**
     * Cards are 40 high with 4-pixel gaps and no gap after the last; e.g. 3 modules add 128, plus
     * the list offset and 10 pixels of bottom padding, and zero modules add nothing.
     */
    private fun overviewTotalHeight(contentY: Int, contentWidth: Int): Int {
        val cardH = 40
        val cardGap = 4
        val cardCount = ModuleManager.modules.size
        val cardsHeight = if (cardCount <= 0) 0 else (cardCount * cardH) + ((cardCount - 1) * cardGap)
        return overviewListTopOffset(contentY, contentWidth) + cardsHeight + 10
    }

    override fun computeLayout(): ScreenLayout = ScreenLayout.twoPaneLayout(field_22789, field_22790)

    /**
     * Nav items come first, then the default selection is set only when nothing is selected yet
     * (an existing selection is kept), and the settings widgets are built last because they depend
     * on both the selection and layout.content.
     */
    override fun initContent() {
        buildNavItems()
        if (sidebarState.selectedId == null) {
            sidebarState.select(ID_OVERVIEW)
        }
        buildSettingsWidgets()
    }

    private fun buildNavItems() {
        val items = mutableListOf<SidebarNavWidget.NavItem>(
            SidebarNavWidget.NavItem.Entry("Overview", ID_OVERVIEW)
        )

        // Categories follow enum order, and a category with no modules gets neither a header nor
        // entries.
        for (cat in ModuleCategory.entries) {
            val mods = ModuleManager.inCategory(cat)
            if (mods.isEmpty()) continue
            items += SidebarNavWidget.NavItem.Header(cat.label)
            for (mod in mods) {
                items += SidebarNavWidget.NavItem.Entry(mod.title, moduleId(mod))
            }
        }

        // Options section
        items += SidebarNavWidget.NavItem.Header("Options")
        items += SidebarNavWidget.NavItem.Entry("Chat Log", ID_CHAT_LOG)
        items += SidebarNavWidget.NavItem.Entry("Settings", ID_SETTINGS)

        sidebarState.items = items
    }

    /**
     * Everything from the previous build is dropped first: each old field goes through
     * method_37066 and the lists are cleared, so repeated calls never duplicate rows, and pages
     * other than settings keep the lists empty.
     */
    private fun buildSettingsWidgets() {
        settingsFields.forEach { method_37066(it) }
        settingsFields.clear()
        settingsFieldBaseY.clear()
        settingsPasswordToggles.clear()
        settingsRows.clear()
        if (sidebarState.selectedId != ID_SETTINGS) return

        val content = layout.content
        // Label column is 38% of the width but at least 60; e.g. content.w 300 gives labelW 114,
        // fieldX content.x + 122 and fieldW 170.
        val labelW = (content.w * 0.38).toInt().coerceAtLeast(60)
        val fieldX = content.x + labelW + 8
        val fieldW = (content.w - labelW - 16).coerceAtLeast(40)
        // Starts 26 below the top so rows clear the title at y+8 and the divider at y+20 drawn by
        // renderSettings.
        var wy = content.y + 26

        addHeader(wy, "General"); wy += 20
        addInfo(wy, "Access", "Open"); wy += 20
        addTextField(wy, fieldW, fieldX, "Client e-mail", { ctx.config.current.clientEmail }, { v -> ctx.config.update { clientEmail = v } }); wy += 22
        // The only hidden field: it is narrowed and gets a Show/Hide toggle next to it.
        addTextField(wy, fieldW, fieldX, "Client password", { ctx.config.current.clientPassword }, { v -> ctx.config.update { clientPassword = v } }, hidden = true); wy += 22

        // Each module that exposes settings gets a header section followed by its rows.
        for (mod in ModuleManager.modules) {
            if (mod !is HasSettings) continue
            // Six extra pixels separate each module's section from the one above.
            wy += 6
            addHeader(wy, mod.settingsSectionTitle); wy += 20
            for (row in mod.buildSettingsRows(ctx)) {
                when (val w = row.widget) {
                    is SettingsWidget.Button -> {
                        addButton(wy, row.label, w); wy += 22
                    }
                    is SettingsWidget.Toggle -> {
                        addToggle(wy, row.label, w); wy += 22
                    }
                    is SettingsWidget.TextField -> {
                        addTextField(wy, fieldW, fieldX, row.label, w.get, w.set, w.placeholder)
                        wy += 22
                    }
                }
            }
        }
        // The scroll offset is clamped again because a rebuild can shorten the page, e.g. after a
        // toggle removes rows.
        val totalH = wy - content.y
        settingsTotalH = totalH
        settingsScrollY = settingsScrollY.coerceIn(0, (totalH - content.h).coerceAtLeast(0))
    }

    private fun canUseFeatures(notify: Boolean = false): Boolean {
        return true
    }

    /**
     * Click paths pass notify = true so a disabled module reports an error; render code checks
     * isModuleEnabled directly and only shows the Locked label.
     */
    private fun canOpenModule(mod: ClientModule, notify: Boolean = false): Boolean {
        if (!canUseFeatures(notify)) return false
        if (!ModuleManager.isModuleEnabled(ctx, mod.id)) {
            if (notify) ctx.notification.error("That module is disabled in Settings right now.")
            return false
        }
        return true
    }

    /**
     * The scrollbar is tested first so presses on a thumb near the right edge do not fall through
     * to cards or buttons under it, then the sidebar, then the branch for the selected page.
     */
    override fun mouseClicked(mx: Double, my: Double, btn: Int): Boolean {
        if (btn == 0 && beginScrollbarDrag(mx, my)) return true

        // Sidebar click
        val sidebar = layout.sidebar
        if (sidebar != null) {
            val clicked = SidebarNavWidget.handleClick(sidebar, sidebarState, mx, my)
            if (clicked != null) {
                // Any sidebar hit resets both page offsets and rebuilds the settings widgets,
                // which creates or removes the text fields for the new selection.
                settingsScrollY = 0
                overviewScrollY = 0
                buildSettingsWidgets()
                return true
            }
        }

        val content = layout.content
        val sel = sidebarState.selectedId
        if (sel == ID_OVERVIEW && content.contains(mx, my)) {
            // Mirrors renderOverview: the same top offset, card size and button placement, with
            // cardY advancing for every module, not only for those with screens.
            var cardY = content.y + overviewListTopOffset(content.y, content.w) - overviewScrollY
            val cardW = content.w - 16
            val cardX = content.x + 8
            val cardH = 40
            for (mod in ModuleManager.modules) {
                if (mod is HasScreen) {
                    val btnX = cardX + cardW - 56
                    val btnY = cardY + (cardH - 14) / 2
                    // The extra content-band check stops a button scrolled above or below the
                    // visible pane from taking the click.
                    if (mx >= btnX && mx < btnX + 54 && my >= btnY && my < btnY + 14 &&
                            my >= content.y && my < content.bottom
                    ) {
                        // A locked module still consumes the click, so nothing behind the button
                        // reacts.
                        if (!canOpenModule(mod, true)) return true
                        mod.openScreen(this)
                        return true
                    }
                }
                cardY += cardH + 4
            }
        }

        // Module pages have one 88x18 button at the bottom-right corner, matching
        // renderModuleCard.
        if (sel != null && sel.startsWith("mod:") && content.contains(mx, my)) {
            val mod = ModuleManager.byId(sel.removePrefix("mod:"))
            if (mod is HasScreen) {
                val btnX = content.x + content.w - 90
                val btnY = content.y + content.h - 26
                if (mx >= btnX && mx < btnX + 88 && my >= btnY && my < btnY + 18) {
                    if (!canOpenModule(mod, true)) return true
                    mod.openScreen(this)
                    return true
                }
            }
        }

        if (sel == ID_CHAT_LOG && content.contains(mx, my)) {
            val btnX = content.x + content.w - 120
            val btnY = content.y + content.h - 26
            if (mx >= btnX && mx < btnX + 108 && my >= btnY && my < btnY + 18) {
                // The chat log screen receives this screen as its parent; nothing happens when
                // field_22787 is null, but the click is still consumed.
                field_22787?.method_1507(ChatLogScreen(this, ctx))
                return true
            }
        }

        if (sel == ID_SETTINGS) {
            // Reveal toggles are tested before rows and only when their scrolled rectangle
            // overlaps the content pane.
            for (toggle in settingsPasswordToggles) {
                val ty = toggle.baseY - settingsScrollY
                if (ty + toggle.h > content.y && ty < content.bottom &&
                    mx >= toggle.x && mx < toggle.x + toggle.w &&
                    my >= ty && my < ty + toggle.h
                ) {
                    clientPasswordRevealed = !clientPasswordRevealed
                    return true
                }
            }
            for (row in settingsRows) {
                val scrolledY = row.y - settingsScrollY
                // Presses outside the content's vertical band are ignored for every row, so hidden
                // rows cannot be clicked.
                if (my < content.y || my >= content.bottom) continue
                if (row.type == SettingsRowType.TOGGLE && row.toggle != null) {
                    val tx = content.x + content.w - 52
                    if (mx >= tx && mx < tx + ToggleWidget.TOGGLE_W && my >= scrolledY + 2 && my < scrolledY + 2 + ToggleWidget.TOGGLE_H) {
                        // Flips the value through the module's accessors, then rebuilds because a
                        // module's row list can depend on its settings.
                        row.toggle.set(!row.toggle.get())
                        buildSettingsWidgets()
                        return true
                    }
                }
                if (row.type == SettingsRowType.BUTTON && row.button != null) {
                    val bx = content.x + content.w - 92
                    if (mx >= bx && mx < bx + 84 && my >= scrolledY + 1 && my < scrolledY + 17) {
                        row.button.action.invoke()
                        buildSettingsWidgets()
                        return true
                    }
                }
            }
        }

        return super.mouseClicked(mx, my, btn)
    }

    override fun mouseDragged(mx: Double, my: Double, btn: Int, deltaX: Double, deltaY: Double): Boolean {
        val drag = scrollbarDrag
        if (btn == 0 && drag != null) {
            // A missing geometry (content no longer overflows) still consumes the drag.
            val geometry = geometryFor(drag.target) ?: return true
            val travel = (geometry.trackHeight - geometry.thumbHeight).coerceAtLeast(1)
            val thumbTop = (my.toInt() - drag.grabOffsetY - geometry.trackTop).coerceIn(0, travel)
            // Maps thumb position linearly onto the offset; e.g. track 100, thumb 20 gives travel
            // 80, and with maxOffset 200 a thumb top of 40 yields offset 100.
            val newOffset = (thumbTop * geometry.maxOffset) / travel
            setScrollOffset(drag.target, newOffset)
            return true
        }
        return super.mouseDragged(mx, my, btn, deltaX, deltaY)
    }

    override fun mouseReleased(mx: Double, my: Double, btn: Int): Boolean {
        // Release is consumed only when a drag was active; otherwise it passes to the superclass.
        if (btn == 0 && scrollbarDrag != null) {
            scrollbarDrag = null
            return true
        }
        return super.mouseReleased(mx, my, btn)
    }

    override fun method_25401(mx: Double, my: Double, hAmount: Double, vAmount: Double): Boolean {
        val sidebar = layout.sidebar
        // The sidebar gets first chance at the wheel.
        if (sidebar != null && SidebarNavWidget.handleScroll(sidebar, sidebarState, mx, my, vAmount)) {
            return true
        }
        val content = layout.content
        if (content.contains(mx, my)) {
            if (sidebarState.selectedId == ID_SETTINGS) {
                val max = (settingsTotalH - content.h).coerceAtLeast(0)
                // Each wheel unit moves 12 pixels, and a positive vAmount lowers the offset,
                // moving toward the top of the page.
                settingsScrollY = (settingsScrollY - (vAmount * 12).toInt()).coerceIn(0, max)
                return true
            }
            if (sidebarState.selectedId == ID_OVERVIEW) {
                val totalH = overviewTotalHeight(content.y, content.w)
                val max = (totalH - content.h).coerceAtLeast(0)
                overviewScrollY = (overviewScrollY - (vAmount * 12).toInt()).coerceIn(0, max)
                return true
            }
        }
        return super.method_25401(mx, my, hAmount, vAmount)
    }

    // --- Rendering ---

    override fun renderSidebar(dc: class_332, mx: Int, my: Int, delta: Float) {
        val sidebar = layout.sidebar ?: return
        SidebarNavWidget.render(dc, field_22793, sidebar, sidebarState, mx, my)
    }

    /**
     * A module id with no matching module draws nothing in the content pane.
     */
    override fun renderContent(dc: class_332, mx: Int, my: Int, delta: Float) {
        val sel = sidebarState.selectedId
        when (sel) {
            ID_OVERVIEW -> renderOverview(dc, mx, my)
            ID_SETTINGS -> renderSettings(dc, mx, my)
            ID_CHAT_LOG -> renderChatLogCard(dc, mx, my)
            else -> {
                if (sel != null && sel.startsWith("mod:")) {
                    val mod = ModuleManager.byId(sel.removePrefix("mod:")) ?: return
                    renderModuleCard(dc, mx, my, mod)
                }
            }
        }
    }

    private fun renderOverview(dc: class_332, mx: Int, my: Int) {
        val c = layout.content

        // Title and version are centred horizontally and sit above the patch notes, which start 36
        // below the top.
        dc.method_27534(field_22793, class_2561.method_43470("The Farglade"), c.x + c.w / 2, c.y + 10, 0xFFE8C84A.toInt())
        dc.method_27534(field_22793, class_2561.method_43470(BuildInfo.DISPLAY_VERSION), c.x + c.w / 2, c.y + 22, 0xFFE8C84A.toInt())

        val patchnoteY = c.y + 36
        val patchnoteLines = currentPatchnoteLines(c.w)
        patchnoteLines.forEachIndexed { index, line ->
            dc.method_51430(
                field_22793,
                line,
                c.x + 12,
                patchnoteY + (index * PATCHNOTE_LINE_HEIGHT),
                0xFF000000.toInt(),
                false
            )
        }

        // Keep tree watermark low-just above module cards, not behind patchnote text.
        val logoSize = (c.w * 0.20f).toInt().coerceIn(68, 118)
        // Centred horizontally; the size is 20% of the width, clamped to 68..118, exactly as in
        // overviewListTopOffset.
        val logoX = c.x + (c.w - logoSize) / 2
        val logoY = patchnoteY + (patchnoteLines.size * PATCHNOTE_LINE_HEIGHT) + 4
        dc.method_25291(
            GUI_TEXTURED,
            TREE_TEXTURE,
            logoX,
            logoY,
            0f,
            0f,
            logoSize,
            logoSize,
            TREE_TEXTURE_SIZE,
            TREE_TEXTURE_SIZE,
            0xD6FFFFFF.toInt()
        )

        dc.method_51439(
            field_22793,
            class_2561.method_43470("Developed by Quillmark."),
            c.x + 12,
            logoY + logoSize + 6,
            0xFF9A9A70.toInt(),
            false
        )

        val cardW = c.w - 16
        val cardX = c.x + 8
        val cardH = 40
        val cardGap = 4
        // The list starts at the same offset mouseClicked uses, shifted up by the overview scroll.
        var cardY = c.y + overviewListTopOffset(c.y, c.w) - overviewScrollY

        for (mod in ModuleManager.modules) {
            // Only cards overlapping the content pane are drawn, but cardY still advances for
            // every module.
            if (cardY + cardH > c.y && cardY < c.bottom) {
                dc.method_25294(cardX, cardY, cardX + cardW, cardY + cardH, 0xFF2E2E18.toInt())
                dc.method_73198(cardX, cardY, cardW, cardH, 0xFF6B6B35.toInt())

                // Reserves 72 pixels for the Open button when there is one, otherwise 16, and
                // never truncates below 40.
                val titleMaxW = cardW - if (mod is HasScreen) 72 else 16
                val titleText = field_22793.truncateToWidth(mod.title, titleMaxW.coerceAtLeast(40))
                dc.method_27535(field_22793, class_2561.method_43470(titleText), cardX + 8, cardY + 8, 0xFFE8C84A.toInt())
                dc.method_27535(field_22793, class_2561.method_43470(mod.category.label), cardX + 8, cardY + 20, 0xFF9A9A70.toInt())

                if (mod is HasScreen) {
                    val btnX = cardX + cardW - 56
                    val btnY = cardY + (cardH - 14) / 2
                    val locked = !ModuleManager.isModuleEnabled(ctx, mod.id)
                    // The hover highlight is suppressed for locked modules, though the click is
                    // still routed to canOpenModule.
                    val hov = mx in btnX until (btnX + 54) && my in btnY until (btnY + 14)
                    dc.method_25294(btnX, btnY, btnX + 54, btnY + 14, if (hov && !locked) 0xFF6B6B35.toInt() else 0xFF3D3D1E.toInt())
                    dc.method_27534(
                        field_22793,
                        class_2561.method_43470(if (locked) "Locked" else "Open"),
                        btnX + 27,
                        btnY + 3,
                        if (locked) 0xFF5A5A30.toInt() else 0xFFC8C8A0.toInt()
                    )
                }
            }
            cardY += cardH + cardGap
        }
        // Clamped after drawing, so a change in module count or width is corrected by the next
        // frame.
        val totalH = overviewTotalHeight(c.y, c.w)
        val maxScroll = (totalH - c.h).coerceAtLeast(0)
        overviewScrollY = overviewScrollY.coerceIn(0, maxScroll)
        if (maxScroll > 0) dc.drawThemedScrollbar(c, ScrollState(overviewScrollY, totalH, c.h))
    }

    /**
     * Draws the title, category and a divider, then lines stepping down 12 pixels each, with fixed
     * credit lines chosen by module id.
     */
    private fun renderModuleCard(dc: class_332, mx: Int, my: Int, mod: ClientModule) {
        val c = layout.content
        val cx = c.x + c.w / 2

        dc.method_27534(field_22793, class_2561.method_43470(mod.title), cx, c.y + 10, 0xFFE8C84A.toInt())
        dc.method_27534(field_22793, class_2561.method_43470(mod.category.label.uppercase()), cx, c.y + 22, 0xFF9A9A70.toInt())
        dc.method_25294(c.x + 16, c.y + 32, c.x + c.w - 16, c.y + 33, 0xFF6B6B35.toInt())

        var dy = c.y + 40
        dc.method_51439(field_22793, class_2561.method_43470("Module ID: ${mod.id}"), c.x + 12, dy, 0xFF000000.toInt(), false); dy += 12

        if (mod.id == "atlas") {
            dc.method_51439(field_22793, class_2561.method_43470("Developed by Ashwren,"), c.x + 12, dy, 0xFF000000.toInt(), false); dy += 12
            dc.method_51439(field_22793, class_2561.method_43470("forked by Fernhollow."), c.x + 12, dy, 0xFF000000.toInt(), false); dy += 12
        } else if (mod.id == "figura") {
            dc.method_51439(field_22793, class_2561.method_43470("Developed by FiguraMC,"), c.x + 12, dy, 0xFF000000.toInt(), false); dy += 12
            dc.method_51439(field_22793, class_2561.method_43470("integrated into Glade by Quillmark."), c.x + 12, dy, 0xFFE8C84A.toInt(), false); dy += 12
        } else {
            dc.method_51439(field_22793, class_2561.method_43470("Developed by Quillmark."), c.x + 12, dy, 0xFF9A9A70.toInt(), false); dy += 12
            if (mod.id == "messagemirror") {
                dc.method_51439(field_22793, class_2561.method_43470("Contributor: Tamsel (Original Message Mirror.)"), c.x + 12, dy, 0xFF000000.toInt(), false); dy += 12
            }
        }

        if (mod is HasKeybinds) {
            dc.method_51439(field_22793, class_2561.method_43470("Has keybinds - see Controls settings"), c.x + 12, dy, 0xFF000000.toInt(), false); dy += 12
        }
        if (mod is HasSettings) {
            dc.method_51439(field_22793, class_2561.method_43470("Configurable - see Settings page"), c.x + 12, dy, 0xFF000000.toInt(), false)
        }

        // Same 88x18 bottom-right rectangle that mouseClicked tests.
        if (mod is HasScreen) {
            val locked = !ModuleManager.isModuleEnabled(ctx, mod.id)
            val btnX = c.x + c.w - 90
            val btnY = c.y + c.h - 26
            val hov = mx in btnX until (btnX + 88) && my in btnY until (btnY + 18)
            dc.method_25294(btnX, btnY, btnX + 88, btnY + 18, if (hov && !locked) 0xFF6B6B35.toInt() else 0xFF3D3D1E.toInt())
            dc.method_73198(btnX, btnY, 88, 18, 0xFFB8B87A.toInt())
            dc.method_27534(field_22793, class_2561.method_43470(if (locked) "Locked" else "Open"), btnX + 44, btnY + 5, if (locked) 0xFF5A5A30.toInt() else 0xFFE8C84A.toInt())
        }
    }

    private fun renderChatLogCard(dc: class_332, mx: Int, my: Int) {
        val c = layout.content
        dc.method_27534(field_22793, class_2561.method_43470("Chat Log"), c.x + c.w / 2, c.y + 10, 0xFFE8C84A.toInt())
        dc.method_27534(field_22793, class_2561.method_43470("History, search, and smooth scroll"), c.x + c.w / 2, c.y + 22, 0xFF9A9A70.toInt())
        dc.method_25294(c.x + 16, c.y + 32, c.x + c.w - 16, c.y + 33, 0xFF6B6B35.toInt())

        var y = c.y + 44
        dc.method_51439(field_22793, class_2561.method_43470("Open the chat log viewer for deep history and search modes."), c.x + 12, y, 0xFF000000.toInt(), false); y += 12
        dc.method_51439(field_22793, class_2561.method_43470("Default hotkey: U (configurable in settings file)."), c.x + 12, y, 0xFF000000.toInt(), false); y += 12
        dc.method_51439(field_22793, class_2561.method_43470("Tip: Hold Shift and click in the viewer to jump-scroll."), c.x + 12, y, 0xFF000000.toInt(), false)

        // The 108x18 button matches the rectangle tested for ID_CHAT_LOG in mouseClicked.
        val btnX = c.x + c.w - 120
        val btnY = c.y + c.h - 26
        val hovered = mx in btnX until (btnX + 108) && my in btnY until (btnY + 18)
        dc.method_25294(btnX, btnY, btnX + 108, btnY + 18, if (hovered) 0xFF6B6B35.toInt() else 0xFF3D3D1E.toInt())
        dc.method_73198(btnX, btnY, 108, 18, 0xFFB8B87A.toInt())
        dc.method_27534(field_22793, class_2561.method_43470("Open Chat Log"), btnX + 54, btnY + 5, 0xFFE8C84A.toInt())
    }

    /**
     * Text fields are moved to their scrolled y every frame, while rows and reveal toggles are
     * drawn at row.y minus the scroll.
     */
    private fun renderSettings(dc: class_332, mx: Int, my: Int) {
        val c = layout.content
        val labelX = c.x + 8

        dc.method_27534(field_22793, class_2561.method_43470("Settings | ${BuildInfo.DISPLAY_VERSION}"), c.x + c.w / 2, c.y + 8, 0xFFE8C84A.toInt())
        dc.method_25294(c.x + 8, c.y + 20, c.x + c.w - 8, c.y + 21, 0xFF6B6B35.toInt())

        for (i in settingsFields.indices) {
            val scrolledY = settingsFieldBaseY[i] - settingsScrollY
            // After method_46419 receives the scrolled y, field_22764 is true only when the
            // 16-pixel field overlaps the content band.
            settingsFields[i].method_46419(scrolledY)
            settingsFields[i].field_22764 = scrolledY + 16 > c.y && scrolledY < c.bottom
        }

        for (row in settingsRows) {
            val scrolledY = row.y - settingsScrollY
            // Rows are skipped only when entirely more than 20 pixels outside, so partly visible
            // rows still draw.
            if (scrolledY + 20 < c.y || scrolledY > c.bottom) continue
            when (row.type) {
                SettingsRowType.HEADER -> {
                    dc.method_51439(field_22793, class_2561.method_43470(row.label.uppercase()), labelX, scrolledY + 4, 0xFF000000.toInt(), false)
                    dc.method_25294(labelX, scrolledY + 14, c.x + c.w - 8, scrolledY + 15, 0xFF4A4A28.toInt())
                }
                SettingsRowType.TEXT_FIELD -> {
                    dc.method_51439(field_22793, class_2561.method_43470(row.label), labelX, scrolledY + 4, 0xFF000000.toInt(), false)
                }
                SettingsRowType.TOGGLE -> {
                    dc.method_51439(field_22793, class_2561.method_43470(row.label), labelX, scrolledY + 4, 0xFF000000.toInt(), false)
                    // The switch shows the module's current value, read through get, every frame;
                    // rows without a toggle show off.
                    ToggleWidget.render(dc, field_22793, c.x + c.w - 52, scrolledY + 2, row.toggle?.get?.invoke() ?: false, 0, 0)
                }
                SettingsRowType.BUTTON -> {
                    dc.method_51439(field_22793, class_2561.method_43470(row.label), labelX, scrolledY + 4, 0xFF000000.toInt(), false)
                    val bx = c.x + c.w - 92
                    dc.method_25294(bx, scrolledY + 1, bx + 84, scrolledY + 17, 0xFF3D3D1E.toInt())
                    dc.method_73198(bx, scrolledY + 1, 84, 16, 0xFFB8B87A.toInt())
                    dc.method_27534(field_22793, class_2561.method_43470(row.button?.label ?: "Action"), bx + 42, scrolledY + 5, 0xFFE8C84A.toInt())
                }
                SettingsRowType.INFO -> {
                    dc.method_51439(field_22793, class_2561.method_43470(row.label), labelX, scrolledY + 4, 0xFF000000.toInt(), false)
                    dc.method_51439(field_22793, class_2561.method_43470(row.value), c.x + c.w / 2, scrolledY + 4, 0xFF000000.toInt(), false)
                }
            }
        }

        // Every reveal toggle shows and flips the same clientPasswordRevealed flag.
        for (toggle in settingsPasswordToggles) {
            val ty = toggle.baseY - settingsScrollY
            if (ty + toggle.h < c.y || ty > c.bottom) continue
            val hovered = mx in toggle.x until (toggle.x + toggle.w) && my in ty until (ty + toggle.h)
            dc.method_25294(toggle.x, ty, toggle.x + toggle.w, ty + toggle.h, if (hovered) 0xFF6B6B35.toInt() else 0xFF3D3D1E.toInt())
            dc.method_73198(toggle.x, ty, toggle.w, toggle.h, 0xFFB8B87A.toInt())
            dc.method_27534(
                field_22793,
                class_2561.method_43470(if (clientPasswordRevealed) "Hide" else "Show"),
                toggle.x + toggle.w / 2,
                ty + 5,
                0xFFE8C84A.toInt()
            )
        }

        // The scrollbar is drawn only when the page is taller than the pane.
        val maxScroll = (settingsTotalH - c.h).coerceAtLeast(0)
        if (maxScroll > 0) dc.drawThemedScrollbar(c, ScrollState(settingsScrollY, settingsTotalH, c.h))
    }

    // --- Settings helpers ---

    private fun addHeader(wy: Int, text: String) {
        settingsRows.add(SettingsRowModel(wy, SettingsRowType.HEADER, text))
    }
    private fun addInfo(wy: Int, label: String, value: String) {
        settingsRows.add(SettingsRowModel(wy, SettingsRowType.INFO, label, value))
    }
    /**
     * Adds the row label and a text field at the unscrolled y; renderSettings repositions the
     * field each frame, and the lambda given to method_1863 forwards its String argument to set.
     */
    private fun addTextField(
        wy: Int,
        fieldW: Int,
        fieldX: Int,
        label: String,
        get: () -> String,
        set: (String) -> Unit,
        placeholder: String = "",
        hidden: Boolean = false
    ) {
        settingsRows.add(SettingsRowModel(wy, SettingsRowType.TEXT_FIELD, label))
        val baseY = wy
        // A hidden field gives up 46 pixels to its reveal button; e.g. fieldW 170 leaves a
        // 124-wide field and a 42-wide button at fieldX + 128.
        val revealW = if (hidden) 42 else 0
        val revealGap = if (hidden) 4 else 0
        val actualFieldW = (fieldW - revealW - revealGap).coerceAtLeast(40)
        val tf = class_342(field_22793, fieldX, wy, actualFieldW, 16, class_2561.method_43470(label))
        tf.method_1880(300)
        tf.method_1852(get())
        if (placeholder.isNotBlank()) tf.method_47404(class_2561.method_43470(placeholder))
        tf.method_1863 { set(it) }
        if (hidden) {
            // Unless revealed, each character is shown as '*', and an empty value stays empty; the
            // flag is read when the lambda runs, not when it was registered.
            tf.method_73210 { value, _ ->
                val display = if (clientPasswordRevealed || value.isEmpty()) value else "*".repeat(value.length)
                class_2561.method_43470(display).method_30937()
            }
            settingsPasswordToggles.add(
                PasswordRevealToggle(
                    baseY = baseY,
                    x = fieldX + actualFieldW + revealGap,
                    w = revealW,
                    h = 16
                )
            )
        }
        // The field and its base y are appended together to keep the two lists aligned.
        settingsFields.add(tf)
        settingsFieldBaseY.add(baseY)
        method_37063(tf)
    }
    private fun addToggle(wy: Int, label: String, widget: SettingsWidget.Toggle) {
        settingsRows.add(SettingsRowModel(wy, SettingsRowType.TOGGLE, label, toggle = widget))
    }

    private fun addButton(wy: Int, label: String, button: SettingsWidget.Button) {
        settingsRows.add(SettingsRowModel(wy, SettingsRowType.BUTTON, label, button = button))
    }

    /**
     * Screen rectangle of a Show/Hide button; baseY is unscrolled and x, w, h are fixed when
     * built.
     */
    private data class PasswordRevealToggle(val baseY: Int, val x: Int, val w: Int, val h: Int)

    /**
     * One settings line: y is unscrolled, value is used only by INFO rows, and toggle or button is
     * set only for rows of that type.
     */
    private data class SettingsRowModel(
        val y: Int,
        val type: SettingsRowType,
        val label: String,
        val value: String = "",
        val toggle: SettingsWidget.Toggle? = null,
        val button: SettingsWidget.Button? = null
    )

    private enum class SettingsRowType {
        HEADER,
        TEXT_FIELD,
        TOGGLE,
        BUTTON,
        INFO
    }

    /**
     * The sidebar scrollbar is tested first, then the scrollbar of the selected page; only the
     * overview and settings pages have one.
     */
    private fun beginScrollbarDrag(mx: Double, my: Double): Boolean {
        val sidebar = layout.sidebar
        if (sidebar != null) {
            val geometry = geometryFor(ScrollTarget.SIDEBAR)
            if (geometry != null && isWithinScrollbarHitArea(geometry, mx, my)) {
                // A press on the thumb keeps its offset from the thumb top so the thumb does not
                // jump; a press elsewhere on the track centres the thumb on the cursor.
                val grab = if (my >= geometry.thumbY && my < geometry.thumbY + geometry.thumbHeight) {
                    (my.toInt() - geometry.thumbY)
                } else {
                    geometry.thumbHeight / 2
                }
                scrollbarDrag = ScrollbarDragState(ScrollTarget.SIDEBAR, grab)
                // Applied at once so a track click jumps the content before any drag motion.
                updateDragOffset(scrollbarDrag!!, my)
                return true
            }
        }

        val target = when (sidebarState.selectedId) {
            ID_OVERVIEW -> ScrollTarget.OVERVIEW
            ID_SETTINGS -> ScrollTarget.SETTINGS
            else -> null
        } ?: return false

        val geometry = geometryFor(target) ?: return false
        if (!isWithinScrollbarHitArea(geometry, mx, my)) return false

        val grab = if (my >= geometry.thumbY && my < geometry.thumbY + geometry.thumbHeight) {
            (my.toInt() - geometry.thumbY)
        } else {
            geometry.thumbHeight / 2
        }
        scrollbarDrag = ScrollbarDragState(target, grab)
        updateDragOffset(scrollbarDrag!!, my)
        return true
    }

    /**
     * Same mapping as mouseDragged, used for the first press.
     */
    private fun updateDragOffset(drag: ScrollbarDragState, mouseY: Double) {
        val geometry = geometryFor(drag.target) ?: return
        val travel = (geometry.trackHeight - geometry.thumbHeight).coerceAtLeast(1)
        val thumbTop = (mouseY.toInt() - drag.grabOffsetY - geometry.trackTop).coerceIn(0, travel)
        val newOffset = (thumbTop * geometry.maxOffset) / travel
        setScrollOffset(drag.target, newOffset)
    }

    /**
     * Widens the thin track by 2 pixels on each side horizontally; e.g. trackX right-5 and width 3
     * give a hit range from right-7 up to right, while the vertical range is exactly the track.
     */
    private fun isWithinScrollbarHitArea(geometry: ScrollbarGeometry, mx: Double, my: Double): Boolean {
        val hitPad = 2
        val hitLeft = geometry.trackX - hitPad
        val hitRight = geometry.trackX + geometry.trackWidth + hitPad
        return mx >= hitLeft &&
            mx < hitRight &&
            my >= geometry.trackTop &&
            my < geometry.trackTop + geometry.trackHeight
    }

    /**
     * Has side effects: it refreshes the sidebar scroll totals and clamps the stored page offsets
     * before measuring, and returns null when the content fits.
     */
    private fun geometryFor(target: ScrollTarget): ScrollbarGeometry? {
        return when (target) {
            ScrollTarget.SIDEBAR -> {
                val sidebar = layout.sidebar ?: return null
                sidebarState.scroll.totalContent = sidebarState.totalHeight()
                sidebarState.scroll.viewportSize = sidebar.h
                sidebarState.scroll.clamp()
                scrollbarGeometry(
                    sidebar,
                    sidebarState.scroll.offset,
                    sidebarState.scroll.totalContent,
                    sidebarState.scroll.viewportSize
                )
            }
            ScrollTarget.OVERVIEW -> {
                val c = layout.content
                val totalH = overviewTotalHeight(c.y, c.w)
                val maxScroll = (totalH - c.h).coerceAtLeast(0)
                overviewScrollY = overviewScrollY.coerceIn(0, maxScroll)
                scrollbarGeometry(c, overviewScrollY, totalH, c.h)
            }
            ScrollTarget.SETTINGS -> {
                val c = layout.content
                val maxScroll = (settingsTotalH - c.h).coerceAtLeast(0)
                settingsScrollY = settingsScrollY.coerceIn(0, maxScroll)
                scrollbarGeometry(c, settingsScrollY, settingsTotalH, c.h)
            }
        }
    }

    /**
     * Example: bounds.h 102 gives track 100; total 300 with viewport 100 gives a 33-pixel thumb
     * (minimum 8), travel 67 and maxOffset 200, so offset 100 puts the thumb 33 below trackTop.
     */
    private fun scrollbarGeometry(
        bounds: WidgetBounds,
        offset: Int,
        total: Int,
        viewport: Int
    ): ScrollbarGeometry? {
        // Returns null when content fits or the viewport is empty, which also keeps the later
        // division by maxOffset nonzero.
        if (total <= viewport || viewport <= 0) return null
        val maxOffset = (total - viewport).coerceAtLeast(0)
        if (maxOffset <= 0) return null

        val trackX = bounds.right - 5
        val trackTop = bounds.y + 1
        val trackWidth = 3
        val trackHeight = (bounds.h - 2).coerceAtLeast(1)
        val thumbHeight = maxOf(8, (trackHeight * viewport) / total).coerceAtMost(trackHeight)
        val travel = (trackHeight - thumbHeight).coerceAtLeast(1)
        val clamped = offset.coerceIn(0, maxOffset)
        val thumbY = trackTop + ((travel * clamped) / maxOffset)
        return ScrollbarGeometry(trackX, trackTop, trackHeight, trackWidth, thumbY, thumbHeight, maxOffset)
    }

    /**
     * Every target is clamped to its own maximum; the sidebar uses scroll.maxOffset, which
     * geometryFor refreshes first.
     */
    private fun setScrollOffset(target: ScrollTarget, value: Int) {
        when (target) {
            ScrollTarget.SIDEBAR -> {
                sidebarState.scroll.offset = value.coerceIn(0, sidebarState.scroll.maxOffset)
            }
            ScrollTarget.OVERVIEW -> {
                val c = layout.content
                val max = (overviewTotalHeight(c.y, c.w) - c.h).coerceAtLeast(0)
                overviewScrollY = value.coerceIn(0, max)
            }
            ScrollTarget.SETTINGS -> {
                val c = layout.content
                val max = (settingsTotalH - c.h).coerceAtLeast(0)
                settingsScrollY = value.coerceIn(0, max)
            }
        }
    }

    private enum class ScrollTarget {
        SIDEBAR,
        OVERVIEW,
        SETTINGS
    }

    /**
     * grabOffsetY is the distance from the thumb top to the press point, held fixed for the whole
     * drag.
     */
    private data class ScrollbarDragState(
        val target: ScrollTarget,
        val grabOffsetY: Int
    )

    /**
     * All values are screen pixels except maxOffset, which is the largest content scroll offset
     * for that target.
     */
    private data class ScrollbarGeometry(
        val trackX: Int,
        val trackTop: Int,
        val trackHeight: Int,
        val trackWidth: Int,
        val thumbY: Int,
        val thumbHeight: Int,
        val maxOffset: Int
    )
}
