/*
 * Provides a language-browser screen over an OldBlahDataset. It offers one search box, five tabs
 * of filtered lists with a scrolling detail panel, and a composer field whose draft is kept in
 * ctx.cache. method_25426 computes all layout fields, restores the previous query and the stored
 * draft, adds the widgets, then calls rebuildFilters. rebuildFilters rebuilds the filtered lists
 * and clamps the per-tab selection indexes into them. The mouse handlers change activeTab, the
 * selections and the two scroll offsets, and method_25394 reads them every frame to draw the tabs,
 * list, details and composer. The lateinit fields and the layout numbers only hold meaningful
 * values after method_25426 has run.
 */
package com.brinotix.lotcscholar.modules.ancientelven

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.data.Connection
import com.brinotix.lotcscholar.data.DictionaryEntry
import com.brinotix.lotcscholar.data.OldBlahDataset
import com.brinotix.lotcscholar.data.PhraseEntry
import com.brinotix.lotcscholar.data.SuffixEntry
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import com.brinotix.lotcscholar.ui.widgets.TabButton
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4068
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_5481

/**
 * The dataset lambda is not stored as a value: it is called through `data` on every read, so
 * filtering and each frame's detail text use whatever it returns at that moment. On close, parent
 * is handed back through field_22787.
 */
open class AncientElvenBrowserScreen(
    private val parent: class_437?,
    private val ctx: ClientContext,
    // The Old Blah and Durngo browsers pass their own dataset, language name and draft key.
    private val dataset: () -> OldBlahDataset = { ctx.ancientElven.getDataset() },
    private val languageName: String = "Ancient Elven",
    private val composerDraftKey: String = COMPOSER_DRAFT_CACHE_KEY,
) : LegacyScreen(class_2561.method_43473()) {
    companion object {
        /**
         * The draft is read and written only under composerDraftKey, so screens given different
         * keys keep separate drafts in the cache.
         */
        private const val COMPOSER_DRAFT_CACHE_KEY = "lotcscholar.ancientelven.composerDraft"
    }

    // Tab.entries order fixes each tab's left-to-right slot. drawTabs and mouseClicked both place
    // tabs by this index, so reordering the enum moves both the drawing and the hit areas
    // together.
    private enum class Tab(val label: String) {
        DICTIONARY("Dictionary"),
        ROOTS("Word Roots"),
        NUMBERS("Numbers & Units"),
        GRAMMAR("Grammar & Affixes"),
        PHRASES("Phrases & Oaths"),
    }

    // rebuildFilters and the detail builders each call this getter, so each use triggers a fresh
    // call to the dataset function.
    private val data: OldBlahDataset
        get() = dataset()

    // Both fields are created in method_25426. method_25426 and method_25419 check isInitialized
    // because they can run before the first layout, and every other method assumes layout has
    // already happened.
    private lateinit var searchField: class_342
    private lateinit var composerField: class_342

    // All layout fields are written in method_25426 and read by the draw and mouse methods, so
    // they stay zero until the first layout.
    private var frameLeft = 0
    private var frameTop = 0
    private var frameWidth = 0
    private var frameHeight = 0

    private var listLeft = 0
    private var listTop = 0
    private var listWidth = 0
    private var listHeight = 0

    private var detailLeft = 0
    private var detailTop = 0
    private var detailWidth = 0
    private var detailHeight = 0

    private var commonPhraseY = 0

    private var composerLeft = 0
    private var composerTop = 0
    private var composerWidth = 0
    private var composerHeight = 0
    private var buttonRowY = 0

    private var tabY = 0
    private val tabHeight = 20

    // listScroll counts whole 20-pixel list rows, while contentScroll counts 14-pixel detail
    // lines. Each selected* value indexes its own filtered list, not the raw dataset, so switching
    // tabs keeps every tab's selection.
    private var contentScroll = 0
    private var listScroll = 0
    private var selectedDictionary = 0
    private var selectedConnection = 0
    private var selectedPhrase = 0
    private var selectedSuffix = 0
    private var selectedNumberLine = 0
    private var status = ""

    private var activeTab = Tab.DICTIONARY
    private var filteredEntries: List<DictionaryEntry> = emptyList()
    private var filteredConnections: List<Connection> = emptyList()
    private var filteredPhrases: List<PhraseEntry> = emptyList()
    private var filteredSuffixes: List<SuffixEntry> = emptyList()
    // first is the text shown in the list, and second is the bare dataset term that Add Selection
    // inserts.
    private var filteredNumberLines: List<Pair<String, String>> = emptyList()

    override fun method_25426() {
        // The old query must be read before searchField is replaced below. On the first layout
        // there is no field yet, so the query starts empty.
        val previousQuery = if (this::searchField.isInitialized) searchField.method_1882() else ""
        // The draft comes from the cache rather than the old field, because every composer change
        // is written there by persistComposerDraft.
        val previousComposer = loadComposerDraft()
        method_37067()

        // Caps the frame at 980 wide and keeps an 8-pixel margin on each side of narrow screens,
        // then centres it. For example, a width of 640 gives frameWidth 624 and frameLeft 320 -
        // 312 = 8.
        frameWidth = min(980, field_22789 - 16)
        frameLeft = field_22789 / 2 - frameWidth / 2
        frameTop = 10

        searchField = class_342(field_22793, frameLeft, frameTop, frameWidth, 18, class_2561.method_43473()).apply {
            method_1880(120)
            method_47404(class_2561.method_43470("Search $languageName..."))
            method_1852(previousQuery)
            method_1863 { rebuildFilters() }
        }
        method_37063(searchField)

        // Stacks the search box at y 10, the tabs at 36 and the content at 36 + 20 + 8 = 64. The
        // 118 reserved below the list covers the common-phrase line, the composer and the button
        // row. With a height of 480, listHeight is 298 (14 rows), the common phrase sits at 370,
        // the composer at 384 and the buttons at 450, ending at 470.
        tabY = frameTop + 26
        val contentTop = tabY + tabHeight + 8
        val controlsReserved = 118
        frameHeight = field_22790 - frameTop - 12

        listLeft = frameLeft
        listTop = contentTop
        // The list gets two fifths of the frame and the detail panel the rest minus a 6-pixel gap.
        // For example, a 624-wide frame gives 249 and 369.
        listWidth = frameWidth * 2 / 5
        listHeight = field_22790 - listTop - controlsReserved

        detailLeft = listLeft + listWidth + 6
        detailTop = listTop
        detailWidth = frameWidth - listWidth - 6
        detailHeight = listHeight

        commonPhraseY = listTop + listHeight + 8

        composerLeft = frameLeft
        composerTop = commonPhraseY + 14
        composerWidth = frameWidth
        composerHeight = 58
        buttonRowY = composerTop + composerHeight + 8

        val gap = 6
        val buttonHeight = 20
        // Add Selection is at least 124 wide or a fifth of the composer, and the other three
        // buttons share what is left after three gaps. For 624 that is 124, then (624 - 124 - 18)
        // / 3 = 160 each.
        val addWidth = max(124, composerWidth / 5)
        val remaining = composerWidth - addWidth - gap * 3
        val smallWidth = max(68, remaining / 3)

        var x = composerLeft
        composerField = class_342(field_22793, composerLeft, composerTop, composerWidth, composerHeight, class_2561.method_43473()).apply {
            method_1880(512)
            method_47404(class_2561.method_43470("Compose a phrase in $languageName..."))
            method_1852(previousComposer)
            // The callback receives the new text and stores it under composerDraftKey, so the
            // draft survives re-layout and reopening the screen.
            method_1863(::persistComposerDraft)
        }
        method_37063(composerField)

        method_37063(
            class_4185.method_46430(class_2561.method_43470("Add Selection")) { appendSelectedToComposer() }
                .method_46434(x, buttonRowY, addWidth, buttonHeight)
                .method_46431(),
        )
        x += addWidth + gap
        method_37063(
            class_4185.method_46430(class_2561.method_43470("Copy")) { copyComposer() }
                .method_46434(x, buttonRowY, smallWidth, buttonHeight)
                .method_46431(),
        )
        x += smallWidth + gap
        method_37063(
            class_4185.method_46430(class_2561.method_43470("Clear")) {
                // The cache is written explicitly with the empty text, so the cleared state is
                // stored even if setting the field text does not reach the callback.
                composerField.method_1852("")
                persistComposerDraft("")
                status = "Composer cleared."
            }
                .method_46434(x, buttonRowY, smallWidth, buttonHeight)
                .method_46431(),
        )
        x += smallWidth + gap
        method_37063(
            class_4185.method_46430(class_2561.method_43470("Close")) { method_25419() }
                .method_46434(x, buttonRowY, smallWidth, buttonHeight)
                .method_46431(),
        )

        // This runs last because it reads searchField, which is only valid after the field is
        // rebuilt above.
        rebuildFilters()
    }

    // Matching is a case-insensitive substring test over several fields of each record, and a
    // blank query keeps every record. After filtering, each selection is clamped to max(lastIndex,
    // 0): an empty list (lastIndex -1) gives 0, and index 12 in a list that shrank to 5 becomes 4.
    // Both scroll offsets go back to the top.
    private fun rebuildFilters() {
        val q = searchField.method_1882().trim().lowercase(Locale.ROOT)
        filteredEntries = data.entries.filter {
            q.isBlank() || listOf(it.word, it.definition, it.pos, it.source, it.etymology).any { text -> text.lowercase(Locale.ROOT).contains(q) }
        }
        filteredConnections = data.connections.filter {
            q.isBlank() || listOf(it.from, it.to, it.type, it.suffix).any { text -> text.lowercase(Locale.ROOT).contains(q) }
        }
        filteredPhrases = data.phrases.filter {
            q.isBlank() || listOf(it.blah, it.meaning, it.type).any { text -> text.lowercase(Locale.ROOT).contains(q) }
        }
        filteredSuffixes = data.suffixes.filter {
            q.isBlank() || listOf(it.affix, it.meaning, it.example).any { text -> text.lowercase(Locale.ROOT).contains(q) }
        }
        filteredNumberLines = buildNumbersRows(q)
        selectedDictionary = selectedDictionary.coerceIn(0, max(filteredEntries.lastIndex, 0))
        selectedConnection = selectedConnection.coerceIn(0, max(filteredConnections.lastIndex, 0))
        selectedPhrase = selectedPhrase.coerceIn(0, max(filteredPhrases.lastIndex, 0))
        selectedSuffix = selectedSuffix.coerceIn(0, max(filteredSuffixes.lastIndex, 0))
        selectedNumberLine = selectedNumberLine.coerceIn(0, max(filteredNumberLines.lastIndex, 0))
        listScroll = 0
        contentScroll = 0
    }

    override fun method_25421(): Boolean = false

    // The draft is saved before leaving, then parent is shown through field_22787. That step is
    // skipped when field_22787 is null.
    override fun method_25419() {
        if (this::composerField.isInitialized) {
            persistComposerDraft(composerField.method_1882())
        }
        field_22787?.method_1507(parent)
    }

    override fun method_25401(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        if (mouseX in listLeft.toDouble()..(listLeft + listWidth).toDouble() && mouseY in listTop.toDouble()..(listTop + listHeight).toDouble()) {
            // Scroll counts whole rows and is clamped between zero and the last full page. Positive
            // amounts move up, and toInt drops fractional amounts, so a move below 1 does nothing.
            val rowCount = when (activeTab) {
                Tab.DICTIONARY -> filteredEntries.size
                Tab.ROOTS -> filteredConnections.size
                Tab.PHRASES -> filteredPhrases.size
                Tab.GRAMMAR -> filteredSuffixes.size
                Tab.NUMBERS -> filteredNumberLines.size
            }
            // For example, 30 rows in a 298-pixel list show 14 rows, so listScroll stays between 0
            // and 16.
            listScroll = (listScroll - verticalAmount.toInt()).coerceIn(0, max(0, rowCount - listHeight / 20))
            return true
        }
        // Detail scrolling is only bounded below here. Its upper bound depends on the wrapped line
        // count, so drawDetailPanel clamps it each frame.
        if (mouseX in detailLeft.toDouble()..(detailLeft + detailWidth).toDouble() && mouseY in detailTop.toDouble()..(detailTop + detailHeight).toDouble()) {
            contentScroll = (contentScroll - verticalAmount.toInt()).coerceAtLeast(0)
            return true
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)
    }

    // The tab geometry repeats drawTabs exactly, so both must change together. A 624-wide frame
    // gives tabWidth (624 - 16) / 5 = 121 by integer division. Choosing a tab resets both scrolls
    // but keeps every selection.
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val tabs = Tab.entries
        val gap = 4
        val tabWidth = (frameWidth - gap * (tabs.size - 1)) / tabs.size
        tabs.forEachIndexed { index, tab ->
            val x0 = frameLeft + index * (tabWidth + gap)
            if (mouseY in tabY.toDouble()..(tabY + tabHeight).toDouble() && mouseX in x0.toDouble()..(x0 + tabWidth).toDouble()) {
                activeTab = tab
                listScroll = 0
                contentScroll = 0
                return true
            }
        }

        val rowHeight = 20
        if (mouseX in listLeft.toDouble()..(listLeft + listWidth).toDouble() && mouseY in listTop.toDouble()..(listTop + listHeight).toDouble()) {
            // Maps the click to a filtered index: a click 45 pixels below listTop with listScroll
            // 3 gives 2 + 3 = 5. An index past the end leaves the selection unchanged, but the
            // click is still consumed.
            val idx = ((mouseY - listTop) / rowHeight).toInt() + listScroll
            when (activeTab) {
                Tab.DICTIONARY -> if (idx in filteredEntries.indices) selectedDictionary = idx
                Tab.ROOTS -> if (idx in filteredConnections.indices) selectedConnection = idx
                Tab.PHRASES -> if (idx in filteredPhrases.indices) selectedPhrase = idx
                Tab.GRAMMAR -> if (idx in filteredSuffixes.indices) selectedSuffix = idx
                Tab.NUMBERS -> if (idx in filteredNumberLines.indices) selectedNumberLine = idx
            }
            return true
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    // Panels are drawn first and the child widgets on top of them. The fade wash comes last and is
    // skipped under reducedMotion.
    override fun method_25394(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        drawFrame(context)
        drawTabs(context, mouseX, mouseY)
        drawListPanel(context, mouseX, mouseY)
        drawDetailPanel(context)
        drawComposerPanel(context)
        for (child in method_25396()) {
            if (child is class_4068) {
                child.method_25394(context, mouseX, mouseY, delta)
            }
        }
        if (!ctx.config.current.ui.reducedMotion) {
            drawOpenFadeWash(context)
        }
    }

    // Draws a 2-pixel border box spanning both panels, then the separate list and detail
    // backgrounds inside it.
    private fun drawFrame(context: class_332) {
        context.method_25294(frameLeft - 2, listTop - 2, frameLeft + frameWidth + 2, listTop + listHeight + 2, -4671366)
        context.method_25294(listLeft, listTop, listLeft + listWidth, listTop + listHeight, -13750760)
        context.method_25294(detailLeft, detailTop, detailLeft + detailWidth, detailTop + detailHeight, -254487392)
    }

    private fun drawTabs(context: class_332, mouseX: Int, mouseY: Int) {
        val tabs = Tab.entries
        val gap = 4
        val tabWidth = (frameWidth - gap * (tabs.size - 1)) / tabs.size
        tabs.forEachIndexed { index, tab ->
            val x0 = frameLeft + index * (tabWidth + gap)
            // The hover test uses the same inclusive bounds as the click test in mouseClicked.
            val hovered = mouseX in x0..(x0 + tabWidth) && mouseY in tabY..(tabY + tabHeight)
            TabButton.render(
                dc = context,
                tr = field_22793,
                x = x0,
                y = tabY,
                w = tabWidth,
                h = tabHeight,
                label = tab.label,
                active = tab == activeTab,
                hovered = hovered,
                typewriterKey = "ancientelven.${tab.name}",
                reducedMotion = ctx.config.current.ui.reducedMotion,
            )
        }
    }

    // Each tab draws only the visible window of its filtered list. vi + listScroll recovers the
    // filtered index, so the selection highlight follows scrolling. Second columns start at fixed
    // offsets and are clipped 12 pixels short of the right edge: with listWidth 249, a definition
    // gets 249 - 116 = 133 pixels starting at listLeft + 104.
    private fun drawListPanel(context: class_332, mouseX: Int, mouseY: Int) {
        val rowH = 20
        val visibleRows = listHeight / rowH
        when (activeTab) {
            Tab.DICTIONARY -> filteredEntries.drop(listScroll).take(visibleRows).forEachIndexed { vi, entry ->
                val idx = vi + listScroll
                val y0 = listTop + vi * rowH
                val hov = mouseX in listLeft..(listLeft + listWidth) && mouseY in y0..(y0 + rowH)
                drawRow(context, y0, idx == selectedDictionary, hov)
                context.method_51439(field_22793, class_2561.method_43470(trimToWidth(entry.word, 92)), listLeft + 6, y0 + 6, -1521590, false)
                context.method_51439(field_22793, class_2561.method_43470(trimToWidth(entry.definition, listWidth - 116)), listLeft + 104, y0 + 6, -3618656, false)
            }
            Tab.ROOTS -> filteredConnections.drop(listScroll).take(visibleRows).forEachIndexed { vi, conn ->
                val idx = vi + listScroll
                val y0 = listTop + vi * rowH
                val hov = mouseX in listLeft..(listLeft + listWidth) && mouseY in y0..(y0 + rowH)
                drawRow(context, y0, idx == selectedConnection, hov)
                context.method_51439(field_22793, class_2561.method_43470(trimToWidth(conn.from, 108)), listLeft + 6, y0 + 6, -1521590, false)
                context.method_51439(field_22793, class_2561.method_43470(trimToWidth("-> " + conn.to, listWidth - 132)), listLeft + 120, y0 + 6, -3618656, false)
            }
            Tab.PHRASES -> filteredPhrases.drop(listScroll).take(visibleRows).forEachIndexed { vi, phrase ->
                val idx = vi + listScroll
                val y0 = listTop + vi * rowH
                val hov = mouseX in listLeft..(listLeft + listWidth) && mouseY in y0..(y0 + rowH)
                drawRow(context, y0, idx == selectedPhrase, hov)
                context.method_51439(field_22793, class_2561.method_43470(trimToWidth(phrase.blah, listWidth - 12)), listLeft + 6, y0 + 6, -1521590, false)
            }
            Tab.GRAMMAR -> filteredSuffixes.drop(listScroll).take(visibleRows).forEachIndexed { vi, sfx ->
                val idx = vi + listScroll
                val y0 = listTop + vi * rowH
                val hov = mouseX in listLeft..(listLeft + listWidth) && mouseY in y0..(y0 + rowH)
                drawRow(context, y0, idx == selectedSuffix, hov)
                context.method_51439(field_22793, class_2561.method_43470(trimToWidth(sfx.affix, 78)), listLeft + 6, y0 + 6, -1521590, false)
                context.method_51439(field_22793, class_2561.method_43470(trimToWidth(sfx.meaning, listWidth - 98)), listLeft + 92, y0 + 6, -3618656, false)
            }
            Tab.NUMBERS -> filteredNumberLines.drop(listScroll).take(visibleRows).forEachIndexed { vi, line ->
                val idx = vi + listScroll
                val y0 = listTop + vi * rowH
                val hov = mouseX in listLeft..(listLeft + listWidth) && mouseY in y0..(y0 + rowH)
                drawRow(context, y0, idx == selectedNumberLine, hov)
                context.method_51439(field_22793, class_2561.method_43470(trimToWidth(line.first, listWidth - 12)), listLeft + 6, y0 + 6, -3618656, false)
            }
        }
    }

    // Rows are 19 pixels high inside a 20-pixel pitch, which leaves a 1-pixel gap between them.
    // Selection takes priority over hover when choosing the fill.
    private fun drawRow(context: class_332, y0: Int, selected: Boolean, hovered: Boolean) {
        context.method_25294(
            listLeft,
            y0,
            listLeft + listWidth,
            y0 + 19,
            if (selected) 1622718586 else if (hovered) 817412218 else -14013932,
        )
    }

    // Detail lines are rebuilt and wrapped each frame from the current selection. A detailHeight
    // of 298 shows (298 - 18) / 14 = 20 lines, so 35 wrapped lines allow contentScroll from 0 to
    // 15.
    private fun drawDetailPanel(context: class_332) {
        val lines = when (activeTab) {
            Tab.DICTIONARY -> dictionaryLines(filteredEntries.getOrNull(selectedDictionary))
            Tab.ROOTS -> rootLines(filteredConnections.getOrNull(selectedConnection))
            Tab.PHRASES -> phraseLines(filteredPhrases.getOrNull(selectedPhrase))
            Tab.GRAMMAR -> grammarLines(filteredSuffixes.getOrNull(selectedSuffix))
            Tab.NUMBERS -> numberLines(filteredNumberLines.getOrNull(selectedNumberLine))
        }
        val lineH = 14
        val visible = (detailHeight - 18) / lineH
        contentScroll = contentScroll.coerceIn(0, max(0, lines.size - visible))
        lines.drop(contentScroll).take(visible).forEachIndexed { idx, line ->
            context.method_51430(field_22793, line, detailLeft + 10, detailTop + 12 + idx * lineH, -14013936, false)
        }
    }

    // The common phrase appears only on the Phrases tab. Status text is right-aligned by
    // subtracting its measured width from the composer's right edge. The composer backdrop is
    // drawn before the children, so the field renders over it.
    private fun drawComposerPanel(context: class_332) {
        val commonPhrase = selectedCommonPhrase()
        if (commonPhrase.isNotBlank()) {
            context.method_51439(field_22793, class_2561.method_43470("Common phrase: " + trimToWidth(commonPhrase, composerWidth - 120)), composerLeft, commonPhraseY, -14013936, false)
        }
        if (status.isNotBlank()) {
            context.method_51439(field_22793, class_2561.method_43470(status), composerLeft + composerWidth - field_22793.method_1727(status), commonPhraseY, -6645136, false)
        }
        context.method_25294(composerLeft - 2, composerTop - 2, composerLeft + composerWidth + 2, composerTop + composerHeight + 2, -4671366)
        context.method_25294(composerLeft, composerTop, composerLeft + composerWidth, composerTop + composerHeight, -253171512)
    }

    private fun selectedCommonPhrase(): String = when (activeTab) {
        Tab.PHRASES -> filteredPhrases.getOrNull(selectedPhrase)?.meaning.orEmpty()
        else -> ""
    }

    // Related roots come from the unfiltered connections and use an exact, case-sensitive match on
    // either end, capped at 14. Each line is trimmed so a blank suffix leaves no trailing space.
    private fun dictionaryLines(entry: DictionaryEntry?): List<class_5481> {
        if (entry == null) return wrapLines(listOf("No entry selected."))
        val related = data.connections.filter { it.from == entry.word || it.to == entry.word }
        val out = mutableListOf(
            entry.word,
            "",
            "Definition: " + entry.definition,
            "Part of speech: " + entry.pos.ifBlank { "unknown" },
            "Source: " + entry.source.ifBlank { "unknown" },
            "Letter: " + entry.letter,
        )
        if (entry.etymology.isNotBlank()) {
            out += ""
            out += "Etymology: " + entry.etymology
        }
        if (related.isNotEmpty()) {
            out += ""
            out += "Related roots:"
            related.take(14).forEach {
                out += ("- " + it.from + " -> " + it.to + " [" + it.type + "] " + it.suffix).trim()
            }
        }
        return wrapLines(out)
    }

    // The family is every connection that shares either endpoint with the selected one, so the
    // selected connection itself normally appears. The list is capped at 18.
    private fun rootLines(connection: Connection?): List<class_5481> {
        if (connection == null) return wrapLines(listOf("No root selected."))
        val family = data.connections.filter {
            it.from == connection.from || it.to == connection.from || it.from == connection.to || it.to == connection.to
        }
        val out = mutableListOf(
            "From: " + connection.from,
            "To: " + connection.to,
            "Type: " + connection.type.ifBlank { "related" },
            "Suffix/Affix: " + connection.suffix.ifBlank { "-" },
            "",
            "Nearby family:",
        )
        family.take(18).forEach {
            out += ("- " + it.from + " -> " + it.to + " [" + it.type + "] " + it.suffix).trim()
        }
        return wrapLines(out)
    }

    // Rows are ordered numbers, then measurements, then directions, each filtered by the same
    // query as the other tabs. A number row reads "num = blah" and keeps blah as its insertable
    // term.
    private fun buildNumbersRows(q: String): List<Pair<String, String>> {
        val rows = mutableListOf<Pair<String, String>>()
        data.numbers.filter {
            q.isBlank() || listOf(it.num, it.blah).any { text -> text.lowercase(Locale.ROOT).contains(q) }
        }.forEach {
            rows += (it.num + " = " + it.blah) to it.blah
        }
        data.measurements.filter {
            q.isBlank() || listOf(it.type, it.blah, it.equiv).any { text -> text.lowercase(Locale.ROOT).contains(q) }
        }.forEach {
            rows += (it.type + ": " + it.blah + " - " + it.equiv) to it.blah
        }
        data.directions.filter {
            q.isBlank() || listOf(it.dir, it.blah).any { text -> text.lowercase(Locale.ROOT).contains(q) }
        }.forEach {
            rows += (it.dir + ": " + it.blah) to it.blah
        }
        return rows
    }

    // Shows the bare term first and the full display row below it.
    private fun numberLines(line: Pair<String, String>?): List<class_5481> {
        if (line == null) return wrapLines(listOf("No number or unit selected."))
        return wrapLines(
            listOf(
                line.second,
                "",
                line.first,
                "",
                "Use Add Selection to send this into the composer.",
            ),
        )
    }

    // Unlike the other builders there is no early return on null: with no suffix selected, the
    // full grammar rule list is still shown.
    private fun grammarLines(suffix: SuffixEntry?): List<class_5481> {
        val out = mutableListOf<String>()
        suffix?.let {
            out += it.affix
            out += ""
            out += "Meaning: " + it.meaning
            if (it.example.isNotBlank()) out += "Example: " + it.example
            out += ""
        }
        out += "Grammar rules"
        out += ""
        data.grammar.forEach {
            out += it.rule
            out += it.desc
            out += ""
        }
        return wrapLines(out)
    }

    private fun phraseLines(phrase: PhraseEntry?): List<class_5481> {
        if (phrase == null) return wrapLines(listOf("No phrase selected."))
        return wrapLines(
            listOf(
                phrase.blah,
                "",
                "Meaning: " + phrase.meaning,
                "Category: " + phrase.type.ifBlank { "phrase" },
            ),
        )
    }

    // Blank strings become one empty line so spacers keep a row. Other text is wrapped to
    // maxWidth, which may produce several lines. The default width of detailWidth - 20 matches the
    // 10-pixel inset used when drawing.
    private fun wrapLines(lines: List<String>, maxWidth: Int = detailWidth - 20): List<class_5481> {
        val out = mutableListOf<class_5481>()
        lines.forEach { line ->
            if (line.isBlank()) {
                out += class_5481.method_30747("", class_2583.field_24360)
            } else {
                out += field_22793.method_1728(class_2561.method_43470(line), maxWidth)
            }
        }
        return out
    }

    // Widths below 16 are raised to 16, so very narrow columns still get some space.
    private fun trimToWidth(text: String, pixelWidth: Int): String {
        return field_22793.method_27523(text, max(16, pixelWidth))
    }

    // A null result gives an empty draft. A non-null value that is not a String makes the cast
    // throw.
    private fun loadComposerDraft(): String {
        return ctx.cache.get(composerDraftKey) as String? ?: ""
    }

    private fun persistComposerDraft(text: String) {
        ctx.cache.set(composerDraftKey, text)
    }

    // Roots inserts the target word and Numbers inserts the bare term, not the display row. With
    // nothing selectable, getOrNull yields null and the method returns without touching the
    // composer or the status. A blank composer is replaced by the text, one ending in a space is
    // appended to directly, and otherwise a single space is added: "ab" plus "cd" gives "ab cd".
    private fun appendSelectedToComposer() {
        val text = when (activeTab) {
            Tab.DICTIONARY -> filteredEntries.getOrNull(selectedDictionary)?.word
            Tab.ROOTS -> filteredConnections.getOrNull(selectedConnection)?.to
            Tab.PHRASES -> filteredPhrases.getOrNull(selectedPhrase)?.blah
            Tab.GRAMMAR -> filteredSuffixes.getOrNull(selectedSuffix)?.affix
            Tab.NUMBERS -> filteredNumberLines.getOrNull(selectedNumberLine)?.second
        } ?: return
        val cur = composerField.method_1882()
        composerField.method_1852(if (cur.isBlank()) text.trimStart() else if (cur.endsWith(" ")) cur + text else "$cur $text")
        persistComposerDraft(composerField.method_1882())
        status = "Added to composer."
    }

    // Sends the whole composer text to ctx.clipboard and reports it in the status line.
    private fun copyComposer() {
        ctx.clipboard.copy(composerField.method_1882())
        status = "Composer copied to clipboard."
    }
}
