/*
 * Shows the client's captured chat history as a scrollable, searchable list, with an overlay panel
 * for log storage actions. On each frame, entries are pulled from the chat log service, filtered
 * by the search text and find type, wrapped to the area width, and flattened into render lines.
 * Those lines are drawn upward from the bottom of the area. A pixel scroll offset, eased between a
 * start and an end value, picks which lines show. The same geometry is recomputed for hover
 * detection, so Ctrl+C copies the entry under the pointer. While the options panel is open, it
 * takes every click and takes scroll events over it.
 */
package com.brinotix.lotcscholar.ui.screens

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.services.chatlog.ChatLogEntry
import com.brinotix.lotcscholar.services.chatlog.ChatLogSearch
import com.brinotix.lotcscholar.services.chatlog.ChatLogStore
import com.brinotix.lotcscholar.services.chatlog.FindType
import com.brinotix.lotcscholar.ui.layout.ScreenLayout
import com.brinotix.lotcscholar.ui.widgets.SearchBarWidget
import com.brinotix.lotcscholar.ui.widgets.TabButton
import com.brinotix.lotcscholar.ui.widgets.WidgetBounds
import java.awt.Desktop
import java.nio.file.Files
import java.util.regex.PatternSyntaxException
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_5481
import org.lwjgl.glfw.GLFW

class ChatLogScreen(parent: class_437?, ctx: ClientContext) : ScholarScreen(parent, ctx, "Chat Log") {
    /**
     * Six actions, laid out by optionButtons as a two-column, three-row grid.
     */
    private enum class OptionsAction {
        TOGGLE_ENABLED, SAVE_NOW, OPEN_FOLDER, CLEAR_MEMORY, DELETE_SAVED_FILE, CLOSE_OPTIONS
    }

    /**
     * rawText holds the whole entry's string, not just this wrapped row, so copying any row of a
     * wrapped entry copies the full message.
     */
    private data class RenderLine(
        val text: class_5481,
        val rawText: String,
    )

    /**
     * Wrapped rows are reused only while the wrap width matches; a different width rewraps the
     * entry and replaces the cached value.
     */
    private data class WrappedCache(
        val width: Int,
        val lines: List<class_5481>,
    )

    private lateinit var searchBar: SearchBarWidget
    private lateinit var modeButton: class_4185
    private lateinit var optionsButton: class_4185

    private var findType = FindType.LITERAL

    private var showOptions = false

    /**
     * Last list taken from the chat log; refreshEntries compares against it to decide whether a
     * rebuild is needed.
     */
    private var entriesSnapshot: List<ChatLogEntry> = emptyList()
    private var renderLines: List<RenderLine> = emptyList()
    /**
     * Keyed by entry through HashMap equality, so equal entries share one cached wrap.
     */
    private val wrappedByEntry = HashMap<ChatLogEntry, WrappedCache>()

    private var query = ""
    /**
     * All three scroll values are pixels measured up from the bottom of the line area; 0 shows the
     * first render line at the bottom.
     */
    private var scrollStart = 0.0
    private var scrollEnd = 0.0
    private var currentScroll = 0.0
    /**
     * Start time of the current scroll animation in epoch milliseconds; 0 makes the next
     * updateScroll land on scrollEnd at once.
     */
    private var lastScrollTime = 0L

    /**
     * Recomputed every frame by renderContent and read by keyPressed for copying.
     */
    private var hoveredLine: RenderLine? = null
    private var regexError: String? = null

    override fun computeLayout(): ScreenLayout = ScreenLayout.fullPaneLayout(field_22789, field_22790)

    /**
     * The wrap cache is cleared here so that a rebuild after a layout change never reuses rows
     * wrapped for an old width.
     */
    override fun initContent() {
        val c = layout.content
        val sx = c.x + 8
        val sy = c.y + 10
        // 206 reserves room for the gap, both 86-wide buttons and their gaps to the right of the
        // field, leaving 14 px at the right edge when the width is not clamped.
        val sw = (c.w - 206).coerceAtLeast(100) // match chat log search width
        wrappedByEntry.clear()

        searchBar = SearchBarWidget.create(field_22793, sx, sy, sw, "Search chat...") { text ->
            query = text
            rebuildRenderLines()
        }
        method_37063(searchBar.textField)

        // Each press moves to the next find type, relabels the button and refilters right away.
        modeButton = class_4185.method_46430(class_2561.method_43470(findType.displayName)) {
            findType = findType.cycle(true)
            it.method_25355(class_2561.method_43470(findType.displayName))
            rebuildRenderLines()
        }.method_46434(c.x + 16 + sw, sy + 1, 86, 18).method_46431()
        method_37063(modeButton)

        optionsButton = class_4185.method_46430(class_2561.method_43470(
            "Options")) {
            showOptions = !showOptions
        }.method_46434(c.x + 16 + 90 + sw, sy + 1, 86, 18)
            .method_46431()
        method_37063(optionsButton)

        // Forced so the lines are built even if the snapshot looks unchanged from the previous
        // screen state.
        refreshEntries(force = true)
    }

    override fun renderContent(dc: class_332, mx: Int, my: Int, delta: Float) {
        // Runs before updateScroll so clamping uses the current line count.
        refreshEntries(force = false)
        updateScroll()

        val c = layout.content
        val area = lineArea(c)
        val lineHeight = field_22793.field_2000 + 2
        // Rows needed to cover the area, counting partly clipped ones at either edge. For example,
        // h 100 and lineHeight 11 give ceil(100/11) + 1 = 11.
        val visibleLineCount = (ceil(area.h.toDouble() / lineHeight).toInt() + 1).coerceAtLeast(1)
        val scrollLine = floor(currentScroll / lineHeight).toInt().coerceAtLeast(0)
        val yOffset = (currentScroll.toInt() % lineHeight).coerceAtLeast(0)

        // Keep the custom text area visually in line with the single-line field.
        searchBar.drawBackground(dc, c.x + 8, c.y + 10, (c.w - 206).coerceAtLeast(100))

        // One-pixel rule just above the line area.
        dc.method_25294(area.x, area.y - 1, area.right, area.y, -11908568)
        // Text drawn until the matching call below is clipped to the line area, which hides the
        // partial rows at either edge.
        dc.method_44379(area.x, area.y, area.right, area.bottom)
        var y = -yOffset
        var i = scrollLine
        while (i < scrollLine + visibleLineCount && i < renderLines.size) {
            val line = renderLines[i]
            // Rows stack upward: index scrollLine sits at the bottom, and each later index is one
            // lineHeight higher.
            dc.method_35720(field_22793, line.text, area.x + 2, area.bottom - y - lineHeight, -3618656)
            y += lineHeight
            i += 1
        }
        dc.method_44380()

        // Uses the same scrollLine and yOffset as the drawing loop, so the hovered row matches
        // what is on screen.
        hoveredLine = lineAt(mx, my, area, lineHeight, scrollLine, yOffset)

        // Shows the bottom visible line as 1-based, kept within 1..size so an empty list still
        // reads 1/0 rather than 0/0.
        val currentLine = (scrollLine + 1).coerceAtMost(renderLines.size).coerceAtLeast(1)
        val footer = "$currentLine/${renderLines.size}"
        dc.method_27534(
            field_22793,
            class_2561.method_43470(footer),
            c.x + c.w / 2,
            c.bottom - 14,
            -1521590,
        )

        if (showOptions) {
            renderOptionsPanel(dc, mx, my, c)
        }
    }

    override fun keyPressed(kc: Int, sc: Int, mods: Int): Boolean {
        // Escape closes only the overlay here instead of reaching the base screen's key handling.
        if (showOptions && kc == GLFW.GLFW_KEY_ESCAPE) {
            showOptions = false
            return true
        }
        // Copies the hovered entry's full text; a placeholder row such as "No results found."
        // carries an empty string.
        if (kc == GLFW.GLFW_KEY_C && hasControlDownCompat() && hoveredLine != null) {
            hoveredLine?.let {
                ctx.clipboard.copy(it.rawText)
                ctx.notification.info("Copied line")
                return true
            }
        }
        return super.keyPressed(kc, sc, mods)
    }

    override fun mouseClicked(mx: Double, my: Double, btn: Int): Boolean {
        // While the panel is open every click is consumed: a button runs its action, a click
        // outside closes the panel, and nothing reaches the widgets beneath.
        if (showOptions) {
            val panel = optionsPanel(layout.content)
            val clicked = optionButtons(panel).firstOrNull { it.bounds.contains(mx, my) }
            if (clicked != null) {
                handleOptionsAction(clicked.action)
                return true
            }
            if (!panel.contains(mx, my)) {
                showOptions = false
            }
            return true
        }
        if (super.mouseClicked(mx, my, btn)) return true
        // Shift-click in the line area jumps the scroll position to the clicked height, as a
        // scrollbar would.
        if (hasShiftDownCompat() && lineArea(layout.content).contains(mx, my)) {
            relativeScroll(my.toInt())
            return true
        }
        return false
    }

    override fun mouseDragged(mx: Double, my: Double, btn: Int, deltaX: Double, deltaY: Double): Boolean {
        if (super.mouseDragged(mx, my, btn, deltaX, deltaY)) return true
        if (hasShiftDownCompat() && lineArea(layout.content).contains(mx, my)) {
            relativeScroll(my.toInt())
            return true
        }
        return false
    }

    /**
     * Mouse wheel handler; wheel input over the open panel is swallowed so the list behind it does
     * not move.
     */
    override fun method_25401(mx: Double, my: Double, hAmount: Double, vAmount: Double): Boolean {
        if (showOptions) {
            if (optionsPanel(layout.content).contains(mx, my)) {
                return true
            }
        }
        if (super.method_25401(mx, my, hAmount, vAmount)) return true
        val area = lineArea(layout.content)
        if (!area.contains(mx, my)) return false

        val intensity = ctx.config.current.chatLog.scrollMultiplier
        // A new animation starts from where the view is now, so repeated wheel ticks during an
        // animation stay smooth; vAmount 1 at multiplier 1 moves 10 px toward higher lines.
        scrollEnd = currentScroll + (vAmount * 10.0 * intensity)
        scrollStart = currentScroll
        lastScrollTime = System.currentTimeMillis()
        return true
    }

    private fun refreshEntries(force: Boolean) {
        val latest = ctx.chatLog.snapshot()
        // Change detection looks only at size and first entry, so the rebuild is skipped when both
        // match the stored snapshot.
        if (!force && latest.size == entriesSnapshot.size && latest.firstOrNull() == entriesSnapshot.firstOrNull()) {
            return
        }
        entriesSnapshot = latest
        rebuildRenderLines()
    }

    private fun rebuildRenderLines() {
        regexError = null
        // Six pixels narrower than the area, matching the 2 px text inset with margin; never below
        // 40.
        val wrapWidth = (lineArea(layout.content).w - 6).coerceAtLeast(40)

        // With no history the scroll is zeroed directly, since a single placeholder line allows no
        // other position.
        if (entriesSnapshot.isEmpty()) {
            renderLines = listOf(
                RenderLine(class_2561.method_43470(
                    "No chat history yet.").method_27692(
                    class_124.field_1061).method_30937(), ""))
            currentScroll = 0.0
            scrollStart = 0.0
            scrollEnd = 0.0
            return
        }

        val filtered = ArrayList<ChatLogEntry>()
        for (entry in entriesSnapshot) {
            // isMatch may throw for a bad regex; the loop stops at the first failure, because
            // every entry would fail on the same pattern.
            try {
                if (ChatLogSearch.isMatch(entry.text.string, query, findType)) {
                    filtered += entry
                }
            } catch (err: PatternSyntaxException) {
                regexError = err.description ?: "Invalid regex"
                break
            }
        }

        if (regexError != null) {
            renderLines = listOf(
                RenderLine(
                    class_2561.method_43470("Regex error: $regexError").method_27692(class_124.field_1061).method_30937(),
                    "",
                )
            )
            clampScroll()
            return
        }

        if (filtered.isEmpty()) {
            renderLines = listOf(
                RenderLine(class_2561.method_43470(
                    "No results found.").method_27692(
                    class_124.field_1061).method_30937(), ""))
            clampScroll()
            return
        }

        val lines = ArrayList<RenderLine>()
        for (entry in filtered) {
            val wrapped = wrapEntry(entry, wrapWidth)
            // Rows are added last-first because the renderer stacks upward, so an entry still
            // reads top to bottom on screen.
            for (i in wrapped.indices.reversed()) {
                lines += RenderLine(wrapped[i], entry.text.string)
            }
        }

        renderLines = lines
        clampScroll()
    }

    private fun wrapEntry(entry: ChatLogEntry, width: Int): List<class_5481> {
        val cached = wrappedByEntry[entry]
        if (cached != null && cached.width == width) {
            return cached.lines
        }

        // An entry that wraps to nothing still gets one empty row, so every matching entry takes
        // at least one line.
        val lines = field_22793.method_1728(entry.text, width).ifEmpty { listOf(class_2561.method_43473().method_30937()) }
        wrappedByEntry[entry] = WrappedCache(width, lines)
        return lines
    }

    private fun updateScroll() {
        // Negative durations count as 0, which disables easing just as reduced motion does.
        val duration = ctx.config.current.chatLog.scrollTimeMs.coerceAtLeast(0)
        if (ctx.config.current.ui.reducedMotion || duration == 0) {
            currentScroll = scrollEnd
            clampScroll()
            return
        }

        val now = System.currentTimeMillis()
        val elapsed = (now - lastScrollTime).coerceAtLeast(0L)
        val progress = (elapsed.toDouble() / duration).coerceIn(0.0, 1.0)
        // Quartic ease-out: with a 200 ms duration, 100 ms in gives progress 0.5 and eased 1 -
        // 0.5^4 = 0.9375 of the distance.
        val eased = 1.0 - (1.0 - progress).pow(4.0)
        currentScroll = scrollStart + (scrollEnd - scrollStart) * eased
        clampScroll()
    }

    /**
     * Besides clamping the view, it pins scrollEnd and zeroes lastScrollTime, so an animation
     * aimed past a limit stops there instead of pushing against it.
     */
    private fun clampScroll() {
        val lineHeight = field_22793.field_2000 + 2
        if (currentScroll < 0.0) {
            currentScroll = 0.0
            scrollEnd = 0.0
            lastScrollTime = 0L
        }

        // The highest scroll puts the last line at the bottom; 5 lines at height 11 give 44.
        val maxScroll = (lineHeight * (renderLines.size - 1)).coerceAtLeast(0).toDouble()
        if (currentScroll > maxScroll) {
            currentScroll = maxScroll
            scrollEnd = maxScroll
            lastScrollTime = 0L
        }
    }

    /**
     * The top of the area maps to the full list height and the bottom to 0. With area.y 50, h 200
     * and mouse y 100, percentage is 0.75; 40 lines of height 11 give 330. Start and end are set
     * equal so the jump has no easing, and clampScroll trims any overshoot on the next frame.
     */
    private fun relativeScroll(mouseY: Int) {
        val area = lineArea(layout.content)
        val lineHeight = field_22793.field_2000 + 2
        val relativeY = (mouseY - area.y).coerceIn(0, area.h)
        val percentage = 1.0 - relativeY.toDouble() / area.h
        val newScroll = percentage * (renderLines.size * lineHeight)
        scrollEnd = newScroll
        scrollStart = newScroll
        lastScrollTime = System.currentTimeMillis()
    }

    /**
     * Leaves 36 px above for the search row and 20 px below for the footer, with at least 10 px of
     * height.
     */
    private fun lineArea(c: WidgetBounds): WidgetBounds {
        val top = c.y + 36
        val bottom = c.bottom - 20
        return WidgetBounds(c.x + 8, top, c.w - 16, (bottom - top).coerceAtLeast(10))
    }

    private data class OptionButton(
        val bounds: WidgetBounds,
        val action: OptionsAction,
    )

    /**
     * Panel is centred and sized between 220x144 and 420x188; content 600x300 gives 420x188 offset
     * by 90 and 56.
     */
    private fun optionsPanel(content: WidgetBounds): WidgetBounds {
        val panelW = min(content.w - 32, 420).coerceAtLeast(220)
        val panelH = min(content.h - 26, 188).coerceAtLeast(144)
        val x = content.x + ((content.w - panelW) / 2)
        val y = content.y + ((content.h - panelH) / 2)
        return WidgetBounds(x, y, panelW, panelH)
    }

    /**
     * Called by both renderOptionsPanel and mouseClicked so hit areas always equal drawn buttons;
     * a 420-wide panel gives buttons 196 wide in rows at y+42, y+68 and y+94.
     */
    private fun optionButtons(panel: WidgetBounds): List<OptionButton> {
        val padding = 10
        val innerX = panel.x + padding
        val innerW = panel.w - (padding * 2)
        val btnGap = 8
        val btnW = ((innerW - btnGap) / 2).coerceAtLeast(70)
        val btnH = 18
        val leftX = innerX
        val rightX = innerX + btnW + btnGap
        val row1 = panel.y + 42
        val row2 = row1 + btnH + btnGap
        val row3 = row2 + btnH + btnGap
        return listOf(
            OptionButton(WidgetBounds(leftX, row1, btnW, btnH), OptionsAction.TOGGLE_ENABLED),
            OptionButton(WidgetBounds(rightX, row1, btnW, btnH), OptionsAction.OPEN_FOLDER),
            OptionButton(WidgetBounds(leftX, row2, btnW, btnH), OptionsAction.SAVE_NOW),
            OptionButton(WidgetBounds(rightX, row2, btnW, btnH), OptionsAction.DELETE_SAVED_FILE),
            OptionButton(WidgetBounds(leftX, row3, btnW, btnH), OptionsAction.CLEAR_MEMORY),
            OptionButton(WidgetBounds(rightX, row3, btnW, btnH), OptionsAction.CLOSE_OPTIONS),
        )
    }

    private fun renderOptionsPanel(dc: class_332, mx: Int, my: Int, content: WidgetBounds) {
        val panel = optionsPanel(content)
        dc.method_25294(panel.x, panel.y, panel.right, panel.bottom, -13750760)
        dc.method_73198(panel.x, panel.y, panel.w, panel.h, -4671366)
        dc.method_25294(panel.x, panel.y, panel.right, panel.y + 20, -12763874)
        dc.method_51439(field_22793, class_2561.method_43470("Chat Log Options"), panel.x + 8, panel.y + 7, -3618656, false)

        // Clipped to the panel's inner width so a long storage path does not overflow the panel.
        val pathText = "Storage: ${ChatLogStore.storageDirectory()}"
        val trimmed = field_22793.method_27523(pathText, panel.w - 16)
        dc.method_51439(field_22793, class_2561.method_43470(trimmed), panel.x + 8, panel.y + 26, -10855888, false)

        for (button in optionButtons(panel)) {
            val hovered = button.bounds.contains(mx, my)
            val label = optionLabel(button.action)
            val active = optionIsActive(button.action)
            TabButton.render(
                dc,
                field_22793,
                button.bounds.x,
                button.bounds.y,
                button.bounds.w,
                button.bounds.h,
                label,
                active,
                hovered,
                reducedMotion = ctx.config.current.ui.reducedMotion,
            )
        }
    }

    private fun optionLabel(action: OptionsAction): String {
        return when (action) {
            OptionsAction.TOGGLE_ENABLED -> "Chat Log Capture"
            OptionsAction.SAVE_NOW -> "Save Now"
            OptionsAction.OPEN_FOLDER -> "Open Folder"
            OptionsAction.CLEAR_MEMORY -> "Clear Memory"
            OptionsAction.DELETE_SAVED_FILE -> "Delete Saved File"
            OptionsAction.CLOSE_OPTIONS -> "Close Options"
        }
    }

    /**
     * Only the capture toggle reflects a state; every other action button is drawn inactive.
     */
    private fun optionIsActive(action: OptionsAction): Boolean {
        return when (action) {
            OptionsAction.TOGGLE_ENABLED -> ctx.config.current.chatLog.enabled
            else -> false
        }
    }

    private fun handleOptionsAction(action: OptionsAction) {
        when (action) {
            OptionsAction.TOGGLE_ENABLED -> {
                // The new value is read before the update so the notification and the follow-up
                // use the same state.
                val enabled = !ctx.config.current.chatLog.enabled
                ctx.config.update { chatLog.enabled = enabled }
                if (!enabled) {
                    // When disabled, clear in-memory log too.
                    ctx.chatLog.clear()
                    // Forced because the unforced size-and-first-entry check might see no change
                    // after the log is cleared or reloaded.
                    refreshEntries(force = true)
                } else {
                    // Reload the saved file when enabling.
                    ctx.chatLog.loadFromDisk()
                    refreshEntries(force = true)
                }
                val state = if (enabled) "enabled" else "disabled"
                ctx.notification.info("Chat log capture $state.")
            }

            OptionsAction.SAVE_NOW -> {
                ctx.chatLog.saveToDisk()
                ctx.notification.info("Chat log save queued.")
            }

            OptionsAction.OPEN_FOLDER -> {
                val folder = ChatLogStore.storageDirectory()
                runCatching {
                    // The folder is created first so opening works even before anything has been
                    // saved.
                    Files.createDirectories(folder)
                    if (!Desktop.isDesktopSupported()) {
                        // Thrown so that missing desktop support takes the same failure path as an
                        // open error.
                        throw IllegalStateException("Desktop integration unavailable.")
                    }
                    Desktop.getDesktop().open(folder.toFile())
                }.onSuccess {
                    ctx.notification.info("Opened chat log folder.")
                }.onFailure {
                    ctx.notification.error("Couldn't open chat log folder.")
                }
            }

            OptionsAction.CLEAR_MEMORY -> {
                ctx.chatLog.clear()
                refreshEntries(force = true)
                ctx.notification.info("In-memory chat log cleared.")
            }

            OptionsAction.DELETE_SAVED_FILE -> {
                val path = ChatLogStore.storageFile()
                runCatching {
                    // A file that does not exist also counts as success and shows the removal
                    // message.
                    Files.deleteIfExists(path)
                }.onSuccess {
                    ctx.notification.info("Saved chat log file removed.")
                }.onFailure {
                    ctx.notification.error("Couldn't delete saved chat log file.")
                }
            }

            OptionsAction.CLOSE_OPTIONS -> {
                showOptions = false
            }
        }
    }

    /**
     * Repeats the render loop's geometry and returns the row whose vertical span holds my, or null
     * when the pointer is outside the area or over no row.
     */
    private fun lineAt(
        mx: Int,
        my: Int,
        lineArea: WidgetBounds,
        lineHeight: Int,
        scrollLine: Int,
        yOffset: Int,
    ): RenderLine? {
        if (!lineArea.contains(mx, my)) return null
        val visibleLineCount = (ceil(lineArea.h.toDouble() / lineHeight).toInt() + 1).coerceAtLeast(1)
        var y = -yOffset
        var i = scrollLine
        while (i < scrollLine + visibleLineCount && i < renderLines.size) {
            val yTop = lineArea.bottom - y - lineHeight
            val yBottom = yTop + lineHeight
            if (yTop <= my && my < yBottom) {
                return renderLines[i]
            }
            y += lineHeight
            i += 1
        }
        return null
    }
}
