/*
 * Drives a scrollable, tabbed character form whose field widgets, saved persona slots, skin
 * preview and roleplay card all read one shared set of text widgets. Init builds the section
 * specs, creates one widget per field key, loads saved personas and the draft from JSON under the
 * run directory's config folder, then fixes up the calendar, month and era values. Every frame and
 * every click recomputes the view and form layout from the screen size, activeTab and
 * formScrollPx, so drawn rects and hit rects always agree. Open modals (delete confirm, then the
 * RP popup) get clicks before anything else, and the draft is autosaved when its fingerprint
 * changes.
 */
package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.ui.anim.Easing
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import com.brinotix.lotcscholar.ui.widgets.TabButton
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.reflect.Field
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.ArrayDeque
import java.util.Locale
import java.util.Optional
import java.util.UUID
import java.util.function.Supplier
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import net.minecraft.class_10799
import net.minecraft.class_11903
import net.minecraft.class_12079
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4068
import net.minecraft.class_437
import net.minecraft.class_742
import net.minecraft.class_7532
import net.minecraft.class_8685
import net.minecraft.class_8765

/**
 * Character creation screen for the native composer.
 *
 * Three-tab form for persona, public profile and custom tag slots. Each tab is a list of sections,
 * and each section is a list of cells whose kind decides how buildCellFrame lays it out.
 *
 * Form screen whose apply and clear handlers each send one persona or profile chat command for a
 * cell, then update the local field state and show a toast.
 */
class PersonaScreen(
    private val parent: class_437?,
    private val context: ClientContext
) : LegacyScreen(class_2561.method_43470("Character Creator")) {
    companion object {
        private const val CARD_WIDTH = 1200
        private const val ROW_HEIGHT = 20
        private const val ROW_GAP = 16

        private const val MARGIN = 20
        private const val COL_GAP = 20
        private const val LEFT_W = 560
        private const val RIGHT_W = 580

        private const val BIRTH_DROPDOWN_OPTION_HEIGHT = 20
        private const val BIRTH_DROPDOWN_OPTION_GAP = 4
        private const val SPECIES_TOOLTIP_LINE_HEIGHT = 11
        private const val SPECIES_TOOLTIP_TEXT_WIDTH = 430
    }

    /**
     * Groups the month-name lists. Each CalendarSystemOption points at one profile, and
     * monthOptionsForCalendar filters birthMonthOptions by it. The enum name is part of every
     * BirthMonthOption key, for example "HUMAN|Sun's Smile", and parseBirthMonthOption matches it
     * ignoring case.
     */
    private enum class BirthMonthProfile(val label: String) {
        UNIVERSAL("Universal"),
        HUMAN("Human"),
        ELVEN("Elven"),
        DWARVEN("Dwarven"),
        NORLANDIC("Norlandic"),
        ORC("Orc")
    }

    /**
     * Entry order sets the order of the left-nav tabs and the tab count used by
     * leftNavTabsBottomY. The enum name is stored as "activeTab" in the draft file and also forms
     * the typewriter key of each nav label.
     */
    private enum class PersonaTab(val label: String) {
        PERSONA("Persona"),
        PROFILE("Profile"),
        CUSTOM_TAGS("Custom Tags")
    }

    /**
     * Selects which tabSections list computeFormLayout lays out. A click on a different tab also
     * resets formScrollPx to 0 and clears field focus.
     */
    private var activeTab: PersonaTab = PersonaTab.PERSONA
    /**
     * Start time for the 160 ms wash that renderTabTransitionOverlay fades out after a tab switch.
     */
    private var tabSwitchedAtMs = 0L
    /**
     * Pixel offset subtracted from every heading and cell y. computeFormLayout clamps it to
     * 0..scrollMax on each pass, and it is saved in the draft.
     */
    private var formScrollPx: Int = 0
    private var draggingFormScrollbar: Boolean = false
    /**
     * Distance from the thumb top to the cursor when a drag starts, so the grabbed point stays
     * under the cursor while mouseDragged moves the thumb.
     */
    private var formScrollbarGrabOffsetY: Int = 0

    /**
     * While true, clicks go to handleRpPopupClick, the wheel turns pages, and the form's text
     * widgets are not drawn.
     */
    private var rpPopupOpen: Boolean = false
    private var rpPopupPageIndex: Int = 0

    /**
     * The id is captured when the dialog opens, so "Yes" deletes that persona even if the active
     * slot changes while the dialog is up.
     */
    private var deleteConfirmOpen: Boolean = false
    private var deleteConfirmPersonaId: String? = null

    /**
     * One widget per FieldDef key, in insertion order. Widget text is the only store of form
     * values, including keys that never get an on-screen box, such as persona_year_era,
     * persona_birth_month and persona_calendar_system.
     */
    private val fields: MutableMap<String, class_342> = linkedMapOf()
    private val tabSections: MutableMap<PersonaTab, List<SectionSpec>> = linkedMapOf()
    /**
     * Per field key, the trimmed value last sent or loaded. isUnsaved compares current text
     * against it, and a missing key counts as "".
     */
    private val lastDispatched: MutableMap<String, String> = linkedMapOf()
    /**
     * Oldest toast first. pushToast keeps at most 3, and renderToasts drops entries from the front
     * once they are 2200 ms old.
     */
    private val toasts: ArrayDeque<Toast> = ArrayDeque()
    /**
     * Pretty-printing Gson used to write both the persona store and the draft file.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * Kept in save order: index 0 is the oldest and is evicted once 40 are stored. The header
     * strip shows these newest first.
     */
    private val savedPersonas: MutableList<SavedPersonaSnapshot> = mutableListOf()
    /**
     * Live skins by snapshot id, filled by Save New and Save Skin. It is only held in memory and
     * never written to the persona store, so after a restart the header and the preview fall back
     * to the saved texture id.
     */
    private val savedSkinCache: MutableMap<String, class_8685> = mutableMapOf()
    private var selectedCardHex: String? = null
    /**
     * Local toggle flipped by the creature-visibility apply. It also picks which command the next
     * apply sends and the Show/Hide label.
     */
    private var creatureHidden: Boolean = false

    /**
     * Per swatch hex, the time its pop animation started. Entries are never removed; swatchScale
     * returns 1 once 220 ms have passed.
     */
    private val swatchPopStartedAt: MutableMap<String, Long> = mutableMapOf()
    private var activeSavedPersonaId: String? = null
    /**
     * Draft fingerprint at the last successful write. autosaveDraftState writes only when the
     * current fingerprint differs from it.
     */
    private var draftLastSavedFingerprint: String = ""
    /**
     * Time of the last autosave check, used to run the fingerprint comparison at most every 700
     * ms.
     */
    private var draftLastSaveAttemptMs: Long = 0L

    /**
     * Cell whose info icon is hovered, and since when. renderCommandTooltip uses these to delay
     * the command hint.
     */
    private var infoHoverCellId: String? = null
    private var infoHoverStartedAt = 0L

    /**
     * First frame each non-selected tab became hovered. It drives that tab's label slide and is
     * removed when the hover ends.
     */
    private val tabHoverStartedAt: MutableMap<PersonaTab, Long> = mutableMapOf()
    /**
     * Typewriter state per key. resolveOneShotTypewriter resets the start time whenever its text
     * goes inactive, so each new hover replays the reveal.
     */
    private val oneShotTypewriterStates: MutableMap<String, OneShotTypewriterState> = mutableMapOf()

    /**
     * Accumulated spin yaw in degrees. The mouse-tracking offset is added per frame in
     * updateModelRotation and never stored here.
     */
    private var modelYaw = 0f
    private var lastModelTickMs = System.currentTimeMillis()
    /**
     * Overwritten every frame while mouse tracking is on; with tracking off it keeps the last
     * value.
     */
    private var modelPitch = -8f
    private var mouseTrackingEnabled = true

    /**
     * -1, 0 or 1. It starts at 0, so the model does not spin until an arrow button is pressed.
     */
    private var spinDirection: Int = 0
    private var spinPaused: Boolean = false

    /**
     * Created lazily by ensureSkinWidget, because field_22787 can be null when the screen is
     * built.
     */
    private var skinWidget: class_8765? = null
    /**
     * Reflected rotation fields cached after the first successful lookup in
     * applySkinWidgetRotation.
     */
    private var skinWidgetPitchField: Field? = null
    private var skinWidgetYawField: Field? = null

    /**
     * At most one of the two dropdowns is open: opening one closes the other. cellHeight makes the
     * month cell taller while either is open.
     */
    private var birthCalendarDropdownOpen: Boolean = false
    private var birthMonthDropdownOpen: Boolean = false
    /**
     * Day zero for the week count in currentRoleplayYear. rpReferenceAoMYear is the year on the
     * index-0 scale that realDateForCalendarYear measures weeks against.
     */
    private val rpReferenceDate: LocalDate = LocalDate.of(2019, 1, 30)
    private val rpReferenceAoMYear: Int = 1700
    private val rpOocFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US)
    /**
     * The scroll art is drawn with its width and height taken as 256x256, matching
     * rpScrollTextureWidth and rpScrollTextureHeight.
     */
    private val rpScrollTexture: class_2960 = class_2960.method_60655("glade_nativecomposer", "textures/gui/persona_scroll.png")
    private val rpScrollTextureWidth: Int = 256
    private val rpScrollTextureHeight: Int = 256
    private val rpPopupPrevTexture: class_2960 = class_2960.method_60655("glade_nativecomposer", "textures/gui/page_backward.png")
    private val rpPopupPrevHoverTexture: class_2960 = class_2960.method_60655("glade_nativecomposer", "textures/gui/page_backward_highlighted.png")
    private val rpPopupPrevDisabledTexture: class_2960 = class_2960.method_60655("glade_nativecomposer", "textures/gui/page_backward_disabled.png")
    private val rpPopupNextTexture: class_2960 = class_2960.method_60655("glade_nativecomposer", "textures/gui/page_forward.png")
    private val rpPopupNextHoverTexture: class_2960 = class_2960.method_60655("glade_nativecomposer", "textures/gui/page_forward_highlighted.png")
    private val rpPopupNextDisabledTexture: class_2960 = class_2960.method_60655("glade_nativecomposer", "textures/gui/page_forward_disabled.png")
    /**
     * Text insets inside the scroll art that computeRpPopupLayout uses to place the text viewport
     * and the footer line.
     */
    private val rpPopupTextInsetLeft: Int = 34
    private val rpPopupTextInsetRight: Int = 86
    private val rpPopupTextInsetTop: Int = 24
    private val rpPopupTextBottomPadding: Int = 40
    private val rpPopupFooterBottomPadding: Int = 22
    /**
     * The nav arrow textures are drawn at their full 23x13 size, centred in hit rects of the same
     * size.
     */
    private val rpPopupNavTextureW: Int = 23
    private val rpPopupNavTextureH: Int = 13
    private val rpPopupNavHitW: Int = 23
    private val rpPopupNavHitH: Int = 13
    private val rpPopupNavHitGap: Int = 14
    /**
     * Indexed by CalendarSystemOption.yearOffsetIndex, clamped to the array bounds, and added to
     * the week count. Index 0 is the scale that realDateForCalendarYear converts years back into.
     */
    private val rpCalendarYearOffsets = intArrayOf(1700, 500, 253, -96, -167, -155, -174, 230, -96, -280, 1700, 273)
    /**
     * List order is dropdown order, and the first entry is the fallback wherever the stored
     * calendar text matches nothing. Two options share offset index 0 and two share index 3.
     */
    private val calendarSystemOptions = listOf(
        CalendarSystemOption("Mankind", 0, BirthMonthProfile.HUMAN),
        CalendarSystemOption("First Age", 0, BirthMonthProfile.UNIVERSAL),
        CalendarSystemOption("\"Second Age\"", 3, BirthMonthProfile.ELVEN),
        CalendarSystemOption("Dwarven Year", 8, BirthMonthProfile.DWARVEN),
        CalendarSystemOption("Ashen Year", 7, BirthMonthProfile.NORLANDIC),
        CalendarSystemOption("Age of Sands", 3, BirthMonthProfile.ORC),
    )
    /**
     * Six profiles with seven months each, 42 options in all. Names repeat across profiles, for
     * example "Sun's Smile", so options are told apart by their "PROFILE|Month" key.
     */
    private val birthMonthOptions = buildList {
        addAll(listOf("Sun's Smile", "The Amber Cold", "The Deep Cold", "Snow's Maiden", "Malin's Welcome", "The First Seed", "The Grand Harvest").map {
            BirthMonthOption(BirthMonthProfile.UNIVERSAL, it)
        })
        addAll(listOf("Sun's Smile", "Harren's Folley", "Sigismund's End", "Horen's Calling", "Owyn's Light", "Godfrey's Triumph", "Tobias' Bounty").map {
            BirthMonthOption(BirthMonthProfile.HUMAN, it)
        })
        addAll(listOf("Sun's Smile", "The Amber Cold", "The Deep Cold", "Snow's Maiden", "Malin's Welcome", "The First Seed", "The Grand Harvest").map {
            BirthMonthOption(BirthMonthProfile.ELVEN, it)
        })
        addAll(listOf("Yemekar's Balance", "Ogradhad's Study", "Grimdugan's Shroud", "Dungrimm's Call", "Belka's Embrace", "Anbella's Grace", "Armakak's Labour").map {
            BirthMonthOption(BirthMonthProfile.DWARVEN, it)
        })
        addAll(listOf("Edvard's Ire", "Sun's Month", "Donovan's Stand", "Thoromir's Plight", "The Father's Month", "Eirik's Defiance", "Sven's Month").map {
            BirthMonthOption(BirthMonthProfile.NORLANDIC, it)
        })
        addAll(listOf("Aanzrii", "Agongraz", "Burzgraz", "Daumanlob", "Krugbroshan", "Ashblug", "Durnorksru").map {
            BirthMonthOption(BirthMonthProfile.ORC, it)
        })
    }

    /**
     * Order matters: widgets are built from the section specs, the draft then writes into those
     * widgets, the ensure calls repair whatever the draft left, and the fingerprint is taken last
     * so the loaded state is not rewritten on the first frame.
     */
    override fun method_25426() {
        super.method_25426()
        buildTabSections()
        initFieldWidgets()
        loadSavedPersonas()
        loadDraftState()
        ensureBirthMonthSelection()
        ensureYearEraSelection()
        draftLastSavedFingerprint = computeDraftFingerprint()
        ensureSkinWidget()
    }

    /**
     * Layout is recomputed every frame, and syncFieldLayout runs before any drawing so widgets sit
     * where this frame's cells are. Draw order is z order, so the RP popup, the delete dialog and
     * the open fade are drawn last.
     */
    override fun method_25394(dc: class_332, mx: Int, my: Int, delta: Float) {
        val ui = computeViewLayout()
        val formLayout = computeFormLayout(ui)
        syncFieldLayout(formLayout)
        autosaveDraftState()
        drawChrome(dc, ui)
        renderHeaderPersonaControls(dc, ui, mx.toDouble(), my.toDouble())
        renderLeftNav(dc, mx, my, ui)
        renderFormArea(dc, mx, my, ui, formLayout)
        // Text widgets are not drawn under the popup, so they cannot paint over the scroll.
        if (!rpPopupOpen) {
            renderFormFields(dc, mx, my, delta, formLayout)
        }
        renderRightRail(dc, ui, mx, my)
        renderToasts(dc, ui)
        renderCommandTooltip(dc, mx, my, formLayout)
        renderTabTransitionOverlay(dc, ui)
        if (rpPopupOpen) {
            renderRpPopup(dc, ui, mx.toDouble(), my.toDouble())
        }
        if (deleteConfirmOpen) {
            renderDeletePersonaConfirm(dc, ui, mx.toDouble(), my.toDouble())
        }
        if (!context.config.current.ui.reducedMotion) {
            drawOpenFadeWash(dc)
        }
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Only the primary button runs this screen's hit tests; other buttons go straight to the
        // superclass.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button)
        val ui = computeViewLayout()
        val formLayout = computeFormLayout(ui)

        // The delete dialog takes priority over the popup, the tabs and everything else.
        if (deleteConfirmOpen) {
            return handleDeletePersonaConfirmClick(mouseX, mouseY, ui)
        }

        if (rpPopupOpen) {
            return handleRpPopupClick(mouseX, mouseY, ui)
        }

        // A click on the tab that is already selected is consumed and changes nothing.
        val clickedTab = tabRectAt(mouseX, mouseY, ui)
        if (clickedTab != null) {
            if (clickedTab != activeTab) {
                activeTab = clickedTab
                tabSwitchedAtMs = System.currentTimeMillis()
                formScrollPx = 0
                clearFieldFocus()
            }
            return true
        }

        if (handlePersonaActionClick(mouseX, mouseY, ui)) {
            return true
        }

        if (handleHeaderPersonaClick(mouseX, mouseY, ui)) {
            return true
        }

        if (handleModelControlClick(mouseX, mouseY, ui)) {
            return true
        }

        // The RP card opens the popup on its first page. The card is tested only after the model
        // controls, whose row sits just above it.
        if (ui.rpCard.contains(mouseX, mouseY)) {
            rpPopupOpen = true
            rpPopupPageIndex = 0
            return true
        }

        // Scrollbar metrics are null when the content fits, so no track is hit-tested.
        val metrics = computeScrollbarMetrics(formLayout)
        if (metrics != null) {
            if (metrics.track.contains(mouseX, mouseY)) {
                if (metrics.thumb.contains(mouseX, mouseY)) {
                    draggingFormScrollbar = true
                    // The offset is clamped to the thumb height, so the grab point always lies on
                    // the thumb.
                    formScrollbarGrabOffsetY = (mouseY.toInt() - metrics.thumb.y).coerceIn(0, metrics.thumb.h)
                } else {
                    // Clicking the track jumps the thumb so it is centred on the cursor, then starts dragging
                    val centeredThumbTop = (mouseY.toInt() - metrics.track.y - (metrics.thumb.h / 2))
                        .coerceIn(0, metrics.maxThumbTravel)
                    // Converts the thumb position back to scroll pixels. Example: centredThumbTop
                    // 25, maxThumbTravel 100 and scrollMax 400 give formScrollPx 100.
                    formScrollPx = if (metrics.maxThumbTravel == 0) 0
                        else (centeredThumbTop * metrics.scrollMax / metrics.maxThumbTravel).coerceIn(0, metrics.scrollMax)
                    draggingFormScrollbar = true
                    formScrollbarGrabOffsetY = metrics.thumb.h / 2
                }
                return true
            }
        }

        // A click in the form that hits no control but closes an open dropdown is consumed, so it
        // does not reach the widgets underneath.
        if (ui.formArea.contains(mouseX, mouseY)) {
            if (handleFormClick(mouseX, mouseY, formLayout)) return true
            if (birthCalendarDropdownOpen || birthMonthDropdownOpen) {
                birthCalendarDropdownOpen = false
                birthMonthDropdownOpen = false
                return true
            }
        } else {
            if (birthCalendarDropdownOpen || birthMonthDropdownOpen) {
                birthCalendarDropdownOpen = false
                birthMonthDropdownOpen = false
                return true
            }
        }

        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        // Uses the same thumb-to-scroll mapping as a track click. Example: with travel 150 and
        // scrollMax 300, a thumb top of 75 gives formScrollPx 150.
        if (button == 0 && draggingFormScrollbar) {
            val ui = computeViewLayout()
            val formLayout = computeFormLayout(ui)
            val metrics = computeScrollbarMetrics(formLayout)
            if (metrics != null) {
                val rawThumbTop = mouseY.toInt() - metrics.track.y - formScrollbarGrabOffsetY
                val thumbTop = rawThumbTop.coerceIn(0, metrics.maxThumbTravel)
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
            // Any primary release ends a scrollbar drag, wherever the cursor is.
            draggingFormScrollbar = false
        }
        return super.mouseReleased(mouseX, mouseY, button)
    }

    override fun method_25401(mouseX: Double, mouseY: Double, hAmount: Double, vAmount: Double): Boolean {
        val ui = computeViewLayout()
        // Over the popup, each wheel notch turns one page; vAmount 1.0 steps back a page, and the
        // index is clamped to the page range.
        if (rpPopupOpen) {
            val popup = computeRpPopupLayout(ui)
            if (popup.rect.contains(mouseX, mouseY)) {
                val pages = computeRpPopupPages(popup)
                val maxPage = (pages.size - 1).coerceAtLeast(0)
                rpPopupPageIndex = (rpPopupPageIndex - vAmount.toInt()).coerceIn(0, maxPage)
                return true
            }
        }
        if (!ui.formArea.contains(mouseX, mouseY)) {
            return super.method_25401(mouseX, mouseY, hAmount, vAmount)
        }
        val formLayout = computeFormLayout(ui)
        if (formLayout.scrollMax > 0) {
            // Moves 18 px per notch. Example: vAmount -2.0 adds 36 to formScrollPx, clamped at
            // scrollMax.
            formScrollPx = (formScrollPx - (vAmount * 18.0).toInt()).coerceIn(0, formLayout.scrollMax)
            return true
        }
        return super.method_25401(mouseX, mouseY, hAmount, vAmount)
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // 256 is the Escape key
        if (keyCode == 256) {
            // Escape closes only the delete dialog when it is open. Otherwise it leaves the
            // screen, which also saves the draft.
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
        // The draft is saved before parent is handed to field_22787.method_1507. When field_22787
        // is null, only the save happens.
        persistDraftState()
        field_22787?.method_1507(parent)
    }

    override fun method_25432() {
        // Saves the draft again here, so it is written even when the screen closes without going
        // through method_25419.
        persistDraftState()
        super.method_25432()
    }

    override fun method_25421(): Boolean {
        return false
    }

    /**
     * Draws a translucent full panel, a solid title band down to titleRuleY + 8, a border, the
     * clipped title with its rule, and the three column panels.
     */
    private fun drawChrome(dc: class_332, ui: ViewLayout) {
        dc.method_25294(ui.panel.x, ui.panel.y, ui.panel.x + ui.panel.w, ui.panel.y + ui.panel.h, withAlpha(-254487392, 120))
        dc.method_25294(ui.panel.x, ui.panel.y, ui.panel.x + ui.panel.w, ui.titleRuleY + 8, -13750760)
        dc.method_73198(ui.panel.x, ui.panel.y, ui.panel.w, ui.panel.h, -4671366)

        // The title goes through method_27523 with the panel width less 16, coerced to at least 1.
        val title = field_22793.method_27523("Character Creator", (ui.panel.w - 16).coerceAtLeast(1))
        dc.method_51439(field_22793, class_2561.method_43470(title), ui.panel.x + 8, ui.panel.y + 5, -1521590, false)
        dc.method_25294(ui.panel.x + 8, ui.titleRuleY, ui.panel.x + ui.panel.w - 8, ui.titleRuleY + 1, -4671366)

        fillPanel(dc, ui.leftNav, -15066614, -11908568)
        fillPanel(dc, ui.formArea, -14013932, -11908568)
        fillPanel(dc, ui.rightRail, -14013932, -11908568)
    }

    private fun renderHeaderPersonaControls(dc: class_332, ui: ViewLayout, mouseX: Double, mouseY: Double) {
        // For each header tab, the head image falls back in this order: cached live skin, saved
        // texture id, current player skin, then the capital first letter of the display name.
        val layout = computeHeaderPersonaLayout(ui)
        for ((snapshot, rect) in layout.tabs) {
            dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, -253171512)
            val hovered = rect.contains(mouseX, mouseY)
            val cachedSkin = savedSkinCache[snapshot.id]
            // The saved texture id is only tried when there is no cached skin, and a false result
            // lets the live-skin and letter fallbacks run.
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
            // The active slot gets the accent border whether or not it is hovered.
            val border = when {
                snapshot.id == activeSavedPersonaId -> -4671366
                hovered -> -9737419
                else -> -11908568
            }
            dc.method_73198(rect.x, rect.y, rect.w, rect.h, border)
        }
    }

    /**
     * Tabs are 14 px squares with 2 px gaps, laid from the panel's right edge leftwards, at most
     * 20 of them. Any that would start left of rightRail.x + 8 are dropped. Example: with 100 px
     * between minX and maxX, six tabs fit, because 14 + 16 × 5 = 94 ≤ 100.
     */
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
        // Uses the same layout as the drawing, so the hit squares match what is shown. Clicking
        // loads that snapshot into the form.
        val layout = computeHeaderPersonaLayout(ui)
        val pair = layout.tabs.firstOrNull { it.second.contains(mouseX, mouseY) }
        if (pair != null) {
            loadPersonaSnapshot(pair.first.id)
            return true
        }
        return false
    }

    /**
     * Draws the "Persona Slots" title, the "Active:" line and the four action buttons, at the
     * positions computePersonaActionLayout gives the click handler.
     */
    private fun renderPersonaActionControls(dc: class_332, ui: ViewLayout, mouseX: Double, mouseY: Double) {
        val actions = computePersonaActionLayout(ui)
        val reducedMotion = context.config.current.ui.reducedMotion
        val activeName = activeSavedPersonaId
            ?.let { id -> savedPersonas.firstOrNull { it.id == id } }
            ?.let { snapshotDisplayName(it) }
            ?: "none"
        val activeText = "Active: $activeName"
        val activeMaxWidth = (ui.leftNav.w - 12).coerceAtLeast(1)
        val activeTextRect = Rect(actions.titleX, actions.titleY + 9, activeMaxWidth, field_22793.field_2000)
        // The "Active:" line types itself out only while the cursor is over it; otherwise the full
        // text is returned.
        val activeAnimatedRaw = resolveOneShotTypewriter(
            key = "persona-active-slot",
            text = activeText,
            active = activeTextRect.contains(mouseX, mouseY),
            reduced = reducedMotion
        )
        // Keeps the end of the text when it is too wide, so a long active name still shows its
        // final characters.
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

    /**
     * Anchors the block to the bottom of the left nav, but never above the tab list's bottom + 10.
     * The block is 16 × 4 + 4 × 3 + 26 = 102 px tall. Example: leftNav y 40 and h 400 give title y
     * 338 and buttons at 356, 376, 396 and 416, so the last one ends 8 px above the nav's bottom
     * edge.
     */
    private fun computePersonaActionLayout(ui: ViewLayout): PersonaActionLayout {
        val x = ui.leftNav.x + 6
        val w = (ui.leftNav.w - 12).coerceAtLeast(64)
        val buttonH = 16
        val gap = 4
        val tabsBottomY = leftNavTabsBottomY(ui)
        val actionBlockHeight = buttonH * 4 + gap * 3 + 26
        val preferredTitleY = ui.leftNav.y + ui.leftNav.h - actionBlockHeight
        val titleY = preferredTitleY.coerceAtLeast(tabsBottomY + 10)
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

    /**
     * Repeats the tab geometry of renderLeftNav and tabRectAt (26 px tabs, 4 px gaps, 8 px top
     * inset), so all three must change together. With 3 tabs this gives startY + 86.
     */
    private fun leftNavTabsBottomY(ui: ViewLayout): Int {
        val tabH = 26
        val gap = 4
        val startY = ui.leftNav.y + 8
        val count = PersonaTab.entries.size
        if (count <= 0) {
            return startY
        }
        val totalHeight = count * tabH + (count - 1) * gap
        return startY + totalHeight
    }

    private fun handlePersonaActionClick(mouseX: Double, mouseY: Double, ui: ViewLayout): Boolean {
        val actions = computePersonaActionLayout(ui)

        // Save Persona updates the active slot, or creates one if none is active; Save New always
        // adds a slot.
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

    /**
     * Refuses to open the dialog when no slot is active or the active id is no longer in the list.
     */
    private fun beginDeleteActivePersona() {

        val activeId = activeSavedPersonaId

        if (activeId == null || savedPersonas.none { it.id == activeId }) {

            pushToast("Select a persona slot first.", ToastTone.ERROR)

            return

        }

        deleteConfirmPersonaId = activeId

        deleteConfirmOpen = true

    }

    private fun closeDeletePersonaConfirm() {

        deleteConfirmOpen = false

        deleteConfirmPersonaId = null

    }

    /**
     * The lookup is repeated because the list may have changed since the dialog opened. If the
     * deleted slot was active, the newest remaining slot becomes active, or none when the list is
     * empty.
     */
    private fun deletePersonaSnapshot(snapshotId: String) {

        val idx = savedPersonas.indexOfFirst { it.id == snapshotId }

        if (idx < 0) {

            closeDeletePersonaConfirm()

            pushToast("Persona no longer exists.", ToastTone.ERROR)

            return

        }

        val removed = savedPersonas.removeAt(idx)

        // Drops the cached skin so it cannot be shown for a later slot.
        savedSkinCache.remove(removed.id)

        if (activeSavedPersonaId == removed.id) {

            activeSavedPersonaId = savedPersonas.lastOrNull()?.id

        }

        persistSavedPersonas()

        closeDeletePersonaConfirm()

        pushToast("Deleted ${snapshotDisplayName(removed)}.", ToastTone.SUCCESS)

    }

    /**
     * Dims the whole panel, then draws the modal and its buttons from computeDeleteConfirmLayout,
     * the same layout the click handler tests.
     */
    private fun renderDeletePersonaConfirm(dc: class_332, ui: ViewLayout, mouseX: Double, mouseY: Double) {
        val layout = computeDeleteConfirmLayout(ui) ?: return
        dc.method_25294(ui.panel.x, ui.panel.y, ui.panel.x + ui.panel.w, ui.panel.y + ui.panel.h, withAlpha(0xFF000000.toInt(), 110))
        fillPanel(dc, layout.first, 0xFF2E2E18.toInt(), 0xFFB8B87A.toInt())
        val title = "Delete Persona"
        val text = "Are you sure you want to delete this character?"
        val textX = layout.first.x + 10
        val textY = layout.first.y + 8
        dc.method_51439(field_22793, class_2561.method_43470(title), textX, textY, 0xFFE8C84A.toInt(), false)
        dc.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(text, layout.first.w - 20)), textX, textY + 12, 0xFFC8C8A0.toInt(), false)
        val noHovered = layout.second.contains(mouseX, mouseY)
        val yesHovered = layout.third.contains(mouseX, mouseY)
        TabButton.render(dc, field_22793, layout.second.x, layout.second.y, layout.second.w, layout.second.h, "No", false, noHovered)
        TabButton.render(dc, field_22793, layout.third.x, layout.third.y, layout.third.w, layout.third.h, "Yes", false, yesHovered)
    }

    // Modal, "No" button and "Yes" button rectangles; null while the dialog is closed.
    private fun computeDeleteConfirmLayout(ui: ViewLayout): Triple<Rect, Rect, Rect>? {
        if (!deleteConfirmOpen) return null
        // 320 px, capped at panel width minus 24, but never below 200. Example: a 300 px panel
        // gives 276; a 200 px panel gives 176, raised to 200.
        val modalW = 320.coerceAtMost(ui.panel.w - 24).coerceAtLeast(200)
        val modalH = 84
        val modalX = ui.panel.x + (ui.panel.w - modalW) / 2
        val modalY = ui.panel.y + (ui.panel.h - modalH) / 2
        val modal = Rect(modalX, modalY, modalW, modalH)
        val buttonW = 72
        val buttonH = 16
        val buttonGap = 10
        val buttonY = modal.y + modal.h - buttonH - 10
        // "No" ends 5 px left of the modal's centre and "Yes" starts 5 px right of it, so the 10
        // px gap is centred.
        val noRect = Rect(modal.x + modal.w / 2 - buttonGap / 2 - buttonW, buttonY, buttonW, buttonH)
        val yesRect = Rect(modal.x + modal.w / 2 + buttonGap / 2, buttonY, buttonW, buttonH)
        return Triple(modal, noRect, yesRect)
    }

    // While the dialog is open every click is consumed; clicks outside the modal dismiss it.
    private fun handleDeletePersonaConfirmClick(mouseX: Double, mouseY: Double, ui: ViewLayout): Boolean {
        val layout = computeDeleteConfirmLayout(ui) ?: return false
        val modal = layout.first
        val noRect = layout.second
        val yesRect = layout.third
        return when {
            noRect.contains(mouseX, mouseY) -> {
                closeDeletePersonaConfirm()
                true
            }
            yesRect.contains(mouseX, mouseY) -> {
                val personaId = deleteConfirmPersonaId
                if (personaId != null) {
                    deletePersonaSnapshot(personaId)
                } else {
                    closeDeletePersonaConfirm()
                }
                true
            }
            modal.contains(mouseX, mouseY) -> true
            else -> {
                closeDeletePersonaConfirm()
                true
            }
        }
    }

    /**
     * Returns false when the stored id is missing or will not parse, which tells the caller to
     * fall back to the live skin or the letter.
     */
    private fun drawSavedHeadTexture(dc: class_332, texturePath: String?, x: Int, y: Int, size: Int): Boolean {
        val sprite = parseIdentifier(texturePath) ?: return false
        class_7532.method_44445(dc, sprite, x, y, size, true, false, -1)
        return true
    }

    private fun parseIdentifier(raw: String?): class_2960? {
        // Trims the text and treats blank as null, then returns what method_12829 gives, which its
        // type allows to be null.
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        return class_2960.method_12829(value)
    }

    /**
     * Draws one tab per PersonaTab with selected, hovered and idle styles. After the tabs it draws
     * the persona action block, so that block is part of this column.
     */
    private fun renderLeftNav(dc: class_332, mx: Int, my: Int, ui: ViewLayout) {
        val tabH = 26
        val gap = 4
        val tabW = (ui.leftNav.w - 10).coerceAtLeast(64)
        var yy = ui.leftNav.y + 8
        val reducedMotion = context.config.current.ui.reducedMotion
        val now = System.currentTimeMillis()
        for (tab in PersonaTab.entries) {
            val rect = Rect(ui.leftNav.x + 6, yy, tabW, tabH)
            val hovered = rect.contains(mx.toDouble(), my.toDouble())
            val selected = tab == activeTab

            // putIfAbsent keeps the first hover time. The entry is removed once the cursor leaves,
            // so the next hover restarts the slide; entries for the selected tab are left alone.
            if (hovered && !selected) tabHoverStartedAt.putIfAbsent(tab, now) else if (!selected) tabHoverStartedAt.remove(tab)

            if (selected) {
                dc.method_25294(rect.x, rect.y, rect.x + 3, rect.y + rect.h, 0xFFB8B87A.toInt())
                dc.method_25294(rect.x + 3, rect.y, rect.x + rect.w, rect.y + rect.h, 0xFF2E2E18.toInt())
                dc.method_73198(rect.x + 3, rect.y, rect.w - 3, rect.h, 0xFF6B6B35.toInt())
            } else if (hovered) {
                dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, 0x30B8B87A)
                dc.method_73198(rect.x, rect.y, rect.w, rect.h, 0xFF4A4A28.toInt())
            } else {
                dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, 0xFF1A1A0A.toInt())
                dc.method_73198(rect.x, rect.y, rect.w, rect.h, 0xFF4A4A28.toInt())
            }

            // Selected tabs keep a fixed 3 px indent. Hovered tabs ease up to 3 px over 120 ms, or
            // jump straight to 3 with reduced motion.
            val labelShift = if (selected) 3 else if (hovered) {
                val start = tabHoverStartedAt[tab] ?: now
                if (reducedMotion) 3 else (Easing.easeOutCubic(Easing.progress(start, 120L)) * 3f).toInt()
            } else {
                0
            }
            val labelColor = when {
                selected -> 0xFFE8C84A.toInt()
                hovered -> 0xFFC8C8A0.toInt()
                else -> 0xFF9A9A70.toInt()
            }
            val animatedLabel = TabButton.resolveLabel(
                tr = field_22793,
                label = tab.label,
                maxWidth = (rect.w - 10).coerceAtLeast(1),
                active = hovered || selected,
                typewriter = true,
                typewriterKey = "persona-nav-${tab.name}",
                reducedMotion = reducedMotion
            )
            val drawX = rect.x + 6 + labelShift
            val drawY = rect.y + ((rect.h - field_22793.field_2000) / 2) + 1
            dc.method_51439(field_22793, class_2561.method_43470(animatedLabel), drawX, drawY, labelColor, false)

            yy += tabH + gap
        }
        renderPersonaActionControls(dc, ui, mx.toDouble(), my.toDouble())
    }

    /**
     * Headings and cells are drawn between method_44379 and method_44380 using innerRect's
     * corners. The scrollbar is drawn after that, because its track lies 2 px right of innerRect.
     */
    private fun renderFormArea(dc: class_332, mx: Int, my: Int, ui: ViewLayout, formLayout: FormLayout) {
        dc.method_44379(formLayout.innerRect.x, formLayout.innerRect.y, formLayout.innerRect.x + formLayout.innerRect.w, formLayout.innerRect.y + formLayout.innerRect.h)

        for (heading in formLayout.headings) {
            // Skips a heading that lies wholly above or below the viewport, treating each heading
            // as 14 px tall.
            if (heading.y + 14 <= formLayout.innerRect.y || heading.y >= formLayout.innerRect.y + formLayout.innerRect.h) continue
            dc.method_51439(field_22793, class_2561.method_43470(heading.title), heading.textX, heading.y, 0xFFE8C84A.toInt(), false)
            if (heading.ruleEndX > heading.ruleStartX) {
                dc.method_25294(heading.ruleStartX, heading.y + (field_22793.field_2000 / 2) + 1, heading.ruleEndX, heading.y + (field_22793.field_2000 / 2) + 2, 0xFF4A4A28.toInt())
            }
        }

        val mouseX = mx.toDouble()
        val mouseY = my.toDouble()
        for (cell in formLayout.cells) {
            // Cells are culled with intersects, so a cell that is partly scrolled out is still
            // drawn.
            if (!cell.rect.intersects(formLayout.innerRect)) continue
            renderCell(dc, cell, mouseX, mouseY)
        }

        dc.method_44380()
        renderFormScrollbar(dc, formLayout)
    }

    /**
     * Draws every child that is a class_4068. The visibility flags set by syncFieldLayout decide
     * which field widgets actually show.
     */
    private fun renderFormFields(dc: class_332, mx: Int, my: Int, delta: Float, formLayout: FormLayout) {
        dc.method_44379(formLayout.innerRect.x, formLayout.innerRect.y, formLayout.innerRect.x + formLayout.innerRect.w, formLayout.innerRect.y + formLayout.innerRect.h)
        for (child in method_25396()) {
            if (child is class_4068) {
                child.method_25394(dc, mx, my, delta)
            }
        }
        dc.method_44380()
    }

    /**
     * Draws the cell panel, its label and the info glyph, then the kind-specific content, the
     * apply and clear buttons, and the "unsaved" marker when the current field text differs from
     * lastDispatched.
     */
    private fun renderCell(dc: class_332, cell: CellFrame, mouseX: Double, mouseY: Double) {
        val rect = cell.rect
        val hovered = rect.contains(mouseX, mouseY)
        fillPanel(dc, rect, 0xFF2E2E18.toInt(), if (hovered) 0xFF6B6B35.toInt() else 0xFF4A4A28.toInt())

        val labelX = rect.x + 8
        val labelY = rect.y + 8
        dc.method_51439(field_22793, class_2561.method_43470(cell.spec.label), labelX, labelY, 0xFFC8C8A0.toInt(), false)
        val infoLabel = "\u24D8"
        val infoX = cell.infoRect.x + ((cell.infoRect.w - field_22793.method_1727(infoLabel)) / 2).coerceAtLeast(0)
        val infoY = cell.infoRect.y + ((cell.infoRect.h - field_22793.field_2000) / 2).coerceAtLeast(0)
        dc.method_51439(field_22793, class_2561.method_43470(infoLabel), infoX, infoY, 0xFF5A5A30.toInt(), false)

        when (cell.spec.kind) {
            CellKind.CREATURE_VISIBILITY -> {
                val status = if (creatureHidden) "Currently hidden" else "Currently visible"
                dc.method_51439(field_22793, class_2561.method_43470(status), rect.x + 8, rect.y + 28, 0xFF9A9A70.toInt(), false)
            }
            CellKind.STACKED_FIELDS -> {
                // Sub-labels are drawn 10 px above each box, only when a stacked cell has more
                // than one field.
                if (cell.spec.fields.size > 1) {
                    for ((key, fieldRect) in cell.fieldRects) {
                        val field = cell.spec.fields.firstOrNull { it.key == key } ?: continue
                        dc.method_51439(field_22793, class_2561.method_43470(field.label), fieldRect.x, fieldRect.y - 10, 0xFF5A5A30.toInt(), false)
                    }
                }
            }
            CellKind.MONTH_SELECTOR -> renderBirthMonthSelector(dc, cell, mouseX, mouseY)
            CellKind.BIRTH_YEAR_ERA -> renderBirthYearEraControls(dc, cell, mouseX, mouseY)
            CellKind.INLINE_COLOR_PICKER -> renderInlineColorPicker(dc, cell, mouseX, mouseY)
            CellKind.CUSTOM_TAG_SLOT -> renderCustomTagPreview(dc, cell)
        }

        // The bio overflow preview is hidden while the popup is open, like the text widgets.
        if (cell.spec.id == "persona_bio" && !rpPopupOpen) {
            renderBioFieldOverflowPreview(dc, cell, mouseX, mouseY)
        }

        cell.applyRect?.let {
            TabButton.render(
                dc = dc,
                tr = field_22793,
                x = it.x,
                y = it.y,
                w = it.w,
                h = it.h,
                label = applyLabelFor(cell.spec),
                active = false,
                hovered = it.contains(mouseX, mouseY)
            )
        }

        cell.clearRect?.let {
            // Cells with no clear label get no clear button, even when buildCellFrame produced a
            // rect for it.
            val clearLabel = clearLabelFor(cell.spec) ?: return@let
            TabButton.render(
                dc = dc,
                tr = field_22793,
                x = it.x,
                y = it.y,
                w = it.w,
                h = it.h,
                label = clearLabel,
                active = false,
                hovered = it.contains(mouseX, mouseY)
            )
        }

        // Shown only for cells that have fields and an apply button, so Gender and the field-less
        // cells never show it. The marker sits on the action row, right-aligned.
        if (cell.spec.fields.isNotEmpty() && cell.spec.showApply && isUnsaved(cell.spec)) {
            val unsavedLabel = "unsaved"
            val unsavedWidth = field_22793.method_1727(unsavedLabel)
            val unsavedX = rect.x + rect.w - 8 - unsavedWidth - 10
            val unsavedY = (cell.applyRect?.y ?: (rect.y + rect.h - 24)) + 5
            dc.method_25294(unsavedX, unsavedY, unsavedX + 5, unsavedY + 5, 0xFFE8C84A.toInt())
            dc.method_51439(field_22793, class_2561.method_43470(unsavedLabel), unsavedX + 8, unsavedY - 2, 0xFF9A9A70.toInt(), false)
        }
    }

    /**
     * Each swatch is drawn at its popped scale, with a label cut to 6 characters plus "..." and a
     * black or white text colour chosen from its brightness. The selected swatch gets a pulsing
     * outline, and a "Current:" readout is drawn under the grid.
     */
    private fun renderInlineColorPicker(dc: class_332, frame: CellFrame, mouseX: Double, mouseY: Double) {
        val font: class_327 = field_22793
        val now = System.currentTimeMillis()
        for (swatch in frame.swatches) {
            val popStart = swatchPopStartedAt[swatch.color.hex]
            val scale = swatchScale(popStart, now, context.config.current.ui.reducedMotion)
            val rect = scaledRect(swatch.rect, scale)
            // The swatch fill comes from NativeComposerCore.parseColor with the swatch hex and a
            // fixed fallback colour.
            val fillColor = NativeComposerCore.parseColor(swatch.color.hex, 0xF0E8E8C8.toInt())
            dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, fillColor)
            val hovered = rect.contains(mouseX, mouseY)
            val labelBase = trimColorName(swatch.color.displayName, 6)
            val textColor = contrastTextForHex(swatch.color.hex)
            val lx = rect.x + (rect.w - font.method_1727(labelBase)) / 2
            val ly = rect.y + (rect.h - font.field_2000) / 2 + 1
            dc.method_51439(
                font,
                class_2561.method_43470(labelBase),
                lx,
                ly,
                textColor,
                false
            )
            if (hovered) {
                dc.method_73198(rect.x, rect.y, rect.w, rect.h, withAlpha(0xFFB8B87A.toInt(), 170))
            }
            // Hex codes are compared ignoring case, so "#ff0000" and "#FF0000" select the same
            // swatch.
            if (selectedCardHex?.equals(swatch.color.hex, ignoreCase = true) == true) {
                // Outline alpha pulses over a 1.6 s cycle.
                val pulse = 0.6f + ((sin((now % 1600L) / 1600.0 * Math.PI * 2.0) + 1.0) * 0.2f).toFloat()
                val color = withAlpha(0xFFB8B87A.toInt(), (pulse * 255.0f).toInt().coerceIn(0, 255))
                drawOutline(dc, rect, color, 2)
            }
        }
        // Looks the selected hex up in the palette only to show its name; a hex that is not in the
        // palette shows "-".
        val color = NativeComposerCore.emoteColors.firstOrNull { it.hex.equals(selectedCardHex, ignoreCase = true) }
        val selectedName = color?.displayName ?: "-"
        frame.currentLabelY?.let { yy ->
            dc.method_51439(
                font,
                class_2561.method_43470("Current: * $selectedName"),
                frame.rect.x + 8,
                yy,
                0xFF9A9A70.toInt(),
                false
            )
        }
    }

    /**
     * The FA and SA buttons show as active from the era text stored in the persona_year_era
     * widget, and the same value is echoed in the hint line below.
     */
    private fun renderBirthYearEraControls(dc: class_332, frame: CellFrame, mouseX: Double, mouseY: Double) {
        val font: class_327 = field_22793
        val currentEra = selectedYearEraMode()
        val faRect = frame.selectorLeftRect
        val saRect = frame.selectorRightRect
        if (faRect != null && saRect != null) {
            TabButton.render(
                dc,
                font,
                faRect.x,
                faRect.y,
                faRect.w,
                faRect.h,
                "FA",
                currentEra == YearEraMode.FIRST_AGE,
                faRect.contains(mouseX, mouseY)
            )
            TabButton.render(
                dc,
                font,
                saRect.x,
                saRect.y,
                saRect.w,
                saRect.h,
                "SA",
                currentEra == YearEraMode.SECOND_AGE,
                saRect.contains(mouseX, mouseY)
            )
        }
        val hint = "Era: ${currentEra.label}"
        dc.method_51439(
            font,
            class_2561.method_43470(hint),
            frame.rect.x + 8,
            frame.rect.y + 45,
            0xFF9A9A70.toInt(),
            false
        )
    }

    /**
     * Draws the calendar and month buttons, then any open dropdown rows. The rows are drawn after
     * the buttons, because the calendar list hangs down over the month button.
     */
    private fun renderBirthMonthSelector(dc: class_332, frame: CellFrame, mouseX: Double, mouseY: Double) {
        val font: class_327 = field_22793
        val calendar = selectedCalendarSystem()
        val selectedMonth = selectedBirthMonthOption(calendar)

        val calendarButtonRect = frame.selectorLeftRect
        val monthButtonRect = frame.selectorRightRect

        if (calendarButtonRect != null) {
            // The labels go through method_27523 with the button width less 10, so long calendar
            // or month names cannot spill out of the button.
            val label = font.method_27523("Calendar: ${calendar.label}", (calendarButtonRect.w - 10).coerceAtLeast(1))
            TabButton.render(
                dc,
                font,
                calendarButtonRect.x,
                calendarButtonRect.y,
                calendarButtonRect.w,
                calendarButtonRect.h,
                label,
                birthCalendarDropdownOpen,
                calendarButtonRect.contains(mouseX, mouseY)
            )
        }
        if (monthButtonRect != null) {
            val monthLabel = selectedMonth?.monthName ?: "-"
            val label =
                font.method_27523("Month: $monthLabel", (monthButtonRect.w - 10).coerceAtLeast(1))
            TabButton.render(
                dc,
                font,
                monthButtonRect.x,
                monthButtonRect.y,
                monthButtonRect.w,
                monthButtonRect.h,
                label,
                birthMonthDropdownOpen,
                monthButtonRect.contains(mouseX, mouseY)
            )
        }

        // Rows exist only for an open dropdown, so with both closed nothing more is drawn.
        val rows = buildBirthDropdownRows(frame, calendar)
        for ((option, rect) in rows.calendarRows) {
            val hovered = rect.contains(mouseX, mouseY)
            dc.method_25294(
                rect.x,
                rect.y,
                rect.x + rect.w,
                rect.y + rect.h,
                if (hovered) 0x30B8B87A else 0xF0E8E8C8.toInt()
            )
            dc.method_73198(rect.x, rect.y, rect.w, rect.h, 0xFF4A4A28.toInt())
            val text = font.method_27523(option.label, (rect.w - 8).coerceAtLeast(1))
            dc.method_51439(
                font,
                class_2561.method_43470(text),
                rect.x + 4,
                rect.y + 3,
                0xFFC8C8A0.toInt(),
                false
            )
        }
        for ((option, rect) in rows.monthRows) {
            val hovered = rect.contains(mouseX, mouseY)
            dc.method_25294(
                rect.x,
                rect.y,
                rect.x + rect.w,
                rect.y + rect.h,
                if (hovered) 0x30B8B87A else 0xF0E8E8C8.toInt()
            )
            dc.method_73198(rect.x, rect.y, rect.w, rect.h, 0xFF4A4A28.toInt())
            val text = font.method_27523(option.monthName, (rect.w - 8).coerceAtLeast(1))
            dc.method_51439(
                font,
                class_2561.method_43470(text),
                rect.x + 4,
                rect.y + 3,
                0xFFC8C8A0.toInt(),
                false
            )
        }
    }

    /**
     * Reads the live widget text for this slot. If both entries are blank it draws "No tags set";
     * otherwise it draws two pills, with a blank entry shown as "-".
     */
    private fun renderCustomTagPreview(dc: class_332, frame: CellFrame) {
        val font: class_327 = field_22793
        val slotIndex = frame.spec.slotIndex ?: return
        val entry1 = fields["custom_tag_${slotIndex}_entry1"]?.method_1882()?.trim().orEmpty()
        val entry2 = fields["custom_tag_${slotIndex}_entry2"]?.method_1882()?.trim().orEmpty()
        val y = frame.rect.y + 24
        dc.method_51439(
            font,
            class_2561.method_43470("Preview:"),
            frame.rect.x + 8,
            y + 2,
            0xFF9A9A70.toInt(),
            false
        )
        if (entry1.isBlank() && entry2.isBlank()) {
            dc.method_51439(
                font,
                class_2561.method_43470("No tags set"),
                frame.rect.x + 56,
                y + 2,
                0xFF5A5A30.toInt(),
                false
            )
            return
        }
        val firstX = frame.rect.x + 56
        val firstW = drawPreviewPill(dc, firstX, y, entry1.ifBlank { "-" })
        drawPreviewPill(dc, firstX + firstW + 6, y, entry2.ifBlank { "-" })
    }

    /**
     * The pill is the text width plus 8 px, at least 34 px. The width is returned so the caller
     * can place the next pill 6 px further right.
     */
    private fun drawPreviewPill(dc: class_332, x: Int, y: Int, text: String): Int {
        val font: class_327 = field_22793
        val width = (font.method_1727(text) + 8).coerceAtLeast(34)
        dc.method_25294(x, y, x + width, y + 14, 0xF0E8E8C8.toInt())
        dc.method_73198(x, y, width, 14, 0xFFB8B87A.toInt())
        val color = if (text == "-") 0xFF5A5A30.toInt() else 0xFF2A2A10.toInt()
        dc.method_51439(font, class_2561.method_43470(text), x + 4, y + 3, color, false)
        return width
    }

    private fun renderFormScrollbar(dc: class_332, formLayout: FormLayout) {
        val metrics = computeScrollbarMetrics(formLayout) ?: return
        dc.method_25294(
            metrics.track.x,
            metrics.track.y,
            metrics.track.x + metrics.track.w,
            metrics.track.y + metrics.track.h,
            0xFF4A4A28.toInt()
        )
        dc.method_25294(
            metrics.thumb.x,
            metrics.thumb.y,
            metrics.thumb.x + metrics.thumb.w,
            metrics.thumb.y + metrics.thumb.h,
            0xFFB8B87A.toInt()
        )
    }

    /**
     * Null when the content fits. The thumb height is proportional to the visible share, at least
     * 14 px. Example: innerRect.h 300 and contentHeight 600 give a 150 px thumb and 150 px of
     * travel; with scrollMax 300 and formScrollPx 100, the thumb sits 50 px down.
     */
    private fun computeScrollbarMetrics(formLayout: FormLayout): ScrollbarMetrics? {
        if (formLayout.scrollMax <= 0) {
            return null
        }
        val trackW = 6
        val trackX = formLayout.innerRect.x + formLayout.innerRect.w + 2
        val trackY = formLayout.innerRect.y
        val trackH = formLayout.innerRect.h.coerceAtLeast(1)
        val thumbH = max(
            14,
            (formLayout.innerRect.h * trackH) / formLayout.contentHeight.coerceAtLeast(1)
        )
        val travel = (trackH - thumbH).coerceAtLeast(0)
        val thumbY = trackY + if (formLayout.scrollMax == 0) {
            0
        } else {
            (formScrollPx * travel) / formLayout.scrollMax
        }
        return ScrollbarMetrics(
            Rect(trackX, trackY, trackW, trackH),
            Rect(trackX, thumbY, trackW, thumbH),
            travel,
            formLayout.scrollMax
        )
    }

    /**
     * Panels first, then the backdrop, the skin preview, the model buttons and the card, so the
     * skin draws over the backdrop.
     */
    private fun renderRightRail(dc: class_332, ui: ViewLayout, mouseX: Int, mouseY: Int) {
        fillPanel(dc, ui.viewport, 0xF0D4D4A0.toInt(), 0xFF4A4A28.toInt())
        fillPanel(dc, ui.modelControls, 0xFF2E2E18.toInt(), 0xFF4A4A28.toInt())
        fillPanel(dc, ui.rpCard, 0xFF2E2E18.toInt(), 0xFF4A4A28.toInt())
        drawViewportBackdrop(dc, ui.viewport)
        renderSkinViewport(dc, ui.viewport, mouseX, mouseY)
        renderModelControls(dc, ui, mouseX.toDouble(), mouseY.toDouble())
        renderRpCard(dc, ui.rpCard, mouseX, mouseY)
    }

    /**
     * Four nested translucent rects, each 6 px further in with lower alpha. Because the layers
     * overlap, the centre ends up the most opaque.
     */
    private fun drawViewportBackdrop(dc: class_332, viewport: Rect) {
        val inset1 = 8
        val inset2 = 14
        val inset3 = 20
        val inset4 = 26
        dc.method_25294(
            viewport.x + inset1,
            viewport.y + inset1,
            viewport.x + viewport.w - inset1,
            viewport.y + viewport.h - inset1,
            withAlpha(0xF0E8E8C8.toInt(), 46)
        )
        dc.method_25294(
            viewport.x + inset2,
            viewport.y + inset2,
            viewport.x + viewport.w - inset2,
            viewport.y + viewport.h - inset2,
            withAlpha(0xF0E8E8C8.toInt(), 36)
        )
        dc.method_25294(
            viewport.x + inset3,
            viewport.y + inset3,
            viewport.x + viewport.w - inset3,
            viewport.y + viewport.h - inset3,
            withAlpha(0xF0E8E8C8.toInt(), 24)
        )
        dc.method_25294(
            viewport.x + inset4,
            viewport.y + inset4,
            viewport.x + viewport.w - inset4,
            viewport.y + viewport.h - inset4,
            withAlpha(0xF0E8E8C8.toInt(), 18)
        )
    }

    /**
     * Lazily creates the widget, sizes it to the viewport minus padding (at least 60 x 60), then
     * sets pitch and yaw every frame before drawing.
     */
    private fun renderSkinViewport(dc: class_332, viewport: Rect, mouseX: Int, mouseY: Int) {
        ensureSkinWidget()
        val widget = skinWidget ?: return
        val innerX = viewport.x + 10
        val innerY = viewport.y + 12
        val innerW = (viewport.w - 20).coerceAtLeast(60)
        val innerH = (viewport.h - 24).coerceAtLeast(60)
        widget.method_55444(innerW, innerH, innerX, innerY)
        val effectiveYaw = updateModelRotation(innerX, innerY, innerW, innerH, mouseX, mouseY)
        applySkinWidgetRotation(widget, modelPitch, effectiveYaw)
        widget.method_25394(dc, mouseX, mouseY, 0f)
    }

    /**
     * Button labels and active states come from the current tracking, spin and pause state, so
     * they follow the toggles in handleModelControlClick.
     */
    private fun renderModelControls(dc: class_332, ui: ViewLayout, mouseX: Double, mouseY: Double) {
        val font: class_327 = field_22793
        val controls = computeModelControlLayout(ui.modelControls)
        TabButton.render(
            dc,
            font,
            controls.trackRect.x,
            controls.trackRect.y,
            controls.trackRect.w,
            controls.trackRect.h,
            if (mouseTrackingEnabled) "T+" else "T-",
            mouseTrackingEnabled,
            controls.trackRect.contains(mouseX, mouseY)
        )
        TabButton.render(
            dc,
            font,
            controls.leftRect.x,
            controls.leftRect.y,
            controls.leftRect.w,
            controls.leftRect.h,
            "<<",
            spinDirection < 0,
            controls.leftRect.contains(mouseX, mouseY)
        )
        TabButton.render(
            dc,
            font,
            controls.pauseRect.x,
            controls.pauseRect.y,
            controls.pauseRect.w,
            controls.pauseRect.h,
            if (spinPaused) ">" else "||",
            spinPaused,
            controls.pauseRect.contains(mouseX, mouseY)
        )
        TabButton.render(
            dc,
            font,
            controls.rightRect.x,
            controls.rightRect.y,
            controls.rightRect.w,
            controls.rightRect.h,
            ">>",
            spinDirection > 0,
            controls.rightRect.contains(mouseX, mouseY)
        )
    }

    /**
     * Splits the row in roughly 2:2:3:2 parts, and each control leaves at least 8 px for every
     * control after it. Example: a 240 px rect gives 215 px available, then widths 47, 47 and 71,
     * and 50 px left for the right arrow.
     */
    private fun computeModelControlLayout(rect: Rect): ModelControlLayout {
        val controlH = 16
        val controlY = rect.y + (rect.h - controlH) / 2
        val startX = rect.x + 8
        val gap = 3
        val minWidth = 8
        val availableWidth = (rect.w - 16 - gap * 3).coerceAtLeast(minWidth * 4)

        // Each control leaves at least the minimum width for the controls after it.
        var remaining = availableWidth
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

    /**
     * The arrow buttons set the direction and always unpause; the pause button only toggles the
     * pause; the T button toggles mouse tracking.
     */
    private fun handleModelControlClick(mouseX: Double, mouseY: Double, ui: ViewLayout): Boolean {
        val controls = computeModelControlLayout(ui.modelControls)
        return when {
            controls.trackRect.contains(mouseX, mouseY) -> {
                mouseTrackingEnabled = !mouseTrackingEnabled
                pushToast(if (mouseTrackingEnabled) "Mouse tracking enabled." else "Mouse tracking disabled.", ToastTone.INFO)
                true
            }
            controls.leftRect.contains(mouseX, mouseY) -> {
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

    /**
     * Does nothing when the widget already exists or field_22787 is null. The skin is supplied
     * through a Supplier rather than fixed at construction, trying the active persona skin, then
     * the live player skin, then class_11903.field_62927.
     */
    private fun ensureSkinWidget() {
        if (skinWidget != null) return
        val mc = field_22787 ?: return
        skinWidget = class_8765(90, 120, mc.method_31974(), Supplier {
            activePersonaSkin()
                ?: currentPlayerSkin()
                ?: class_11903.field_62927
        })
    }

    /**
     * A cached live skin wins. Otherwise the live player skin is combined with an override built
     * from the snapshot's saved texture id. It returns null without a live skin or a parsable id.
     * The combined result is not cached, so it is rebuilt on every call.
     */
    private fun activePersonaSkin(): class_8685? {
        val activeId = activeSavedPersonaId ?: return null
        savedSkinCache[activeId]?.let { return it }
        val snapshot = savedPersonas.firstOrNull { it.id == activeId } ?: return null
        val base = currentPlayerSkin() ?: return null
        val textureId = parseIdentifier(snapshot.skinTextureId) ?: return null
        val skinAsset = class_12079.class_10726(textureId, textureId)
        val override = class_8685.class_11892.method_74885(Optional.of(skinAsset), Optional.empty(), Optional.empty(), Optional.empty())
        return base.method_74883(override)
    }

    /**
     * Spin adds 16 degrees per second in the chosen direction, and a negative clock step is
     * treated as 0. With tracking on, the cursor's offset from the centre, scaled to -1..1, adds
     * up to ±22 degrees of yaw and sets pitch to -8 ± 14. Example: a cursor at the right edge adds
     * 22 degrees; at the top edge the pitch is -22.
     */
    private fun updateModelRotation(x: Int, y: Int, w: Int, h: Int, mouseX: Int, mouseY: Int): Float {
        val now = System.currentTimeMillis()
        val delta = (now - lastModelTickMs).coerceAtLeast(0L)
        lastModelTickMs = now
        if (!spinPaused && spinDirection != 0) {
            val seconds = delta / 1000f
            modelYaw += (spinDirection * seconds * 16f)
        }
        // Kotlin's % keeps the sign, so 370 becomes 10 and -365 becomes -5.
        if (modelYaw > 360f || modelYaw < -360f) {
            modelYaw %= 360f
        }

        var yaw = modelYaw
        if (mouseTrackingEnabled) {
            val px = x + (w / 2f)
            val py = y + (h / 2f)
            val dx = ((mouseX - px) / (w * 0.5f)).coerceIn(-1f, 1f)
            val dy = ((mouseY - py) / (h * 0.5f)).coerceIn(-1f, 1f)
            modelPitch = (-8f + dy * 14f).coerceIn(-26f, 28f)
            yaw += dx * 22f
        }

        return yaw
    }

    /**
     * Writes pitch and yaw straight into the widget's private float fields by reflection. If
     * neither name exists, getOrElse throws, the outer catch swallows it, nothing is cached, and
     * the lookup runs again next frame while the model stays unrotated.
     */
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

    /**
     * Uses the live field text rather than a saved snapshot. The name falls back to the profile
     * name from field_22787, and the selected card hex tints the name, falling back to the default
     * accent.
     */
    private fun renderRpCard(dc: class_332, rpCard: Rect, mouseX: Int, mouseY: Int) {
        val playerName = field_22787?.field_1724?.method_7334()?.name() ?: "Unknown"
        val name = fields["persona_name"]?.method_1882()?.trim() ?: ""
        val bio = fields["persona_bio"]?.method_1882()?.trim() ?: ""
        val age = fields["persona_age"]?.method_1882()?.trim() ?: ""
        val year = fields["persona_year"]?.method_1882()?.trim() ?: ""
        val selected = selectedCardHex
        val accent = if (selected != null) NativeComposerCore.parseColor(selected, 0xFFE8C84A.toInt()) else 0xFFE8C84A.toInt()
        val colorEntry = NativeComposerCore.emoteColors.firstOrNull { it.hex.equals(selected, true) }
        val colorLabel = colorEntry?.displayName ?: "-"

        dc.method_51439(field_22793, class_2561.method_43470("RP Card"), rpCard.x + 8, rpCard.y + 8, 0xFFE8C84A.toInt(), false)
        dc.method_25294(rpCard.x + 8, rpCard.y + 20, rpCard.x + rpCard.w - 8, rpCard.y + 21, 0xFF4A4A28.toInt())

        var y = rpCard.y + 28
        val maxWidth = (rpCard.w - 20).coerceAtLeast(1)
        val lineStep = field_22793.field_2000 + 1
        val displayName = if (name.isBlank()) playerName else name
        val clippedName = field_22793.method_27523(displayName, maxWidth)
        dc.method_51439(field_22793, class_2561.method_43470(clippedName), rpCard.x + 10, y, accent, false)
        y += lineStep + 1

        // Age and year are appended only when set. Example: a blank year with age 30 gives "Card:
        // - | Age: 30".
        val meta = buildString {
            append("Card: $colorLabel")
            if (age.isNotBlank()) append(" | Age: $age")
            if (year.isNotBlank()) append(" | Y: $year")
        }
        dc.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(meta, maxWidth)), rpCard.x + 10, y, 0xFF9A9A70.toInt(), false)
        y += lineStep

        // The bio is wrapped in quotes, then shortened by method_27523 to the card width, so only
        // its first line shows; the popup shows all of it.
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
        val ctaColor = if (rpCard.contains(mouseX.toDouble(), mouseY.toDouble())) 0xFFE8C84A.toInt() else 0xFF9A9A70.toInt()
        dc.method_51439(field_22793, class_2561.method_43470(ctaLabel), rpCard.x + 10, y, ctaColor, false)
    }

    /**
     * Width is the smaller of 256 and panel width minus 70 (at least 180). Height is the smaller
     * of 256, panel height minus 44, and width × 1.12 (at least 180). Example: a 1000 x 500 panel
     * gives a 256 x 256 scroll whose text viewport is 136 x 170 px.
     */
    private fun computeRpPopupLayout(ui: ViewLayout): RpPopupLayout {
        val viewport = ui.panel
        val maxWidth = (viewport.w - 70).coerceAtLeast(180)
        val width = min(rpScrollTextureWidth, maxWidth)
        val height = min(rpScrollTextureHeight, minOf(viewport.h - 44, (width * 1.12f).toInt().coerceAtLeast(180)))
        val x = viewport.x + (viewport.w - width) / 2
        val y = viewport.y + (viewport.h - height) / 2

        val footerY = y + height - rpPopupFooterBottomPadding
        val textTop = y + rpPopupTextInsetTop
        // The text area keeps at least 60 px of height, even when that runs past the footer on a
        // short panel.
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

    /**
     * Builds the popup text from live widget values, filling blanks with "-", "(none)" or the
     * profile name. Tags appear only when some slot has text. The bio and the creature link are
     * flagged to start new pages.
     */
    private fun buildRpPopupLines(maxWidth: Int): List<RpPopupLine> {
        val playerName = field_22787?.field_1724?.method_7334()?.name() ?: "Unknown"
        val name = fields["persona_name"]?.method_1882()?.trim().orEmpty().ifBlank { playerName }
        val bio = fields["persona_bio"]?.method_1882()?.trim().orEmpty().ifBlank { "(none)" }
        val age = fields["persona_age"]?.method_1882()?.trim().orEmpty().ifBlank { "-" }
        val year = fields["persona_year"]?.method_1882()?.trim().orEmpty().ifBlank { "-" }
        val gender = fields["persona_gender"]?.method_1882()?.trim().orEmpty().ifBlank { "-" }
        val creature = fields["persona_creature_url"]?.method_1882()?.trim().orEmpty()
        val culture = fields["persona_culture_text"]?.method_1882()?.trim().orEmpty().ifBlank { "-" }
        val system = selectedCalendarSystem()
        val month = selectedBirthMonthOption(system)?.monthName ?: "-"
        val tags = buildCustomTagSummary().trim()

        val lines = mutableListOf<RpPopupLine>()
        appendLabelValuePopupLines(lines, "Name", name, maxWidth)
        appendLabelValuePopupLines(lines, "Age", age, maxWidth)
        appendLabelValuePopupLines(lines, "Birth year", year, maxWidth)
        appendLabelValuePopupLines(lines, "Birth month", month, maxWidth)
        appendLabelValuePopupLines(lines, "Gender", gender, maxWidth)
        appendLabelValuePopupLines(lines, "Culture", culture, maxWidth)
        if (tags.isNotBlank()) {
            appendLabelValuePopupLines(lines, "Tags", tags, maxWidth)
        }
        // An empty spacer line, then the "Bio:" header, which carries the page-break flag, so the
        // bio always starts on a fresh page.
        lines.add(RpPopupLine())
        lines.add(RpPopupLine("Bio: ", "", true))
        wrapStringToWidth(bio, maxWidth).forEach { lines.add(RpPopupLine(value = it)) }
        if (creature.isNotBlank()) {
            appendLabelValuePopupLines(lines, "Creature", creature, maxWidth, true)
        }
        return lines
    }

    // Splits a label/value pair into width-limited lines; only the first line carries the label.
    private fun appendLabelValuePopupLines(
        lines: MutableList<RpPopupLine>,
        label: String,
        value: String,
        maxWidth: Int,
        pageBreakBeforeFirstLine: Boolean = false
    ) {
        // A blank value becomes "-", so the loop always adds at least one line. The first line has
        // room for the value after the label's width; continuation lines use the full width.
        val safeValue = value.ifBlank { "-" }.trim()
        val labelPrefix = "$label: "
        val labelWidth = field_22793.method_1727(labelPrefix)
        val firstMax = (maxWidth - labelWidth).coerceAtLeast(1)
        var remaining = safeValue
        var isFirst = true
        while (remaining.isNotEmpty()) {
            val width = if (isFirst) firstMax else maxWidth
            var piece = field_22793.method_27523(remaining, width).trimEnd()
            // If method_27523 returns nothing, for example for one glyph wider than the line, one
            // character is taken so the loop still moves forward.
            if (piece.isEmpty()) piece = remaining.take(1)
            if (isFirst) {
                lines.add(RpPopupLine(labelPrefix, piece, pageBreakBeforeFirstLine))
                isFirst = false
            } else {
                lines.add(RpPopupLine(value = piece))
            }
            remaining = remaining.substring(piece.length).trimStart()
        }
        if (isFirst) {
            lines.add(RpPopupLine(labelPrefix, "-"))
        }
    }

    /**
     * Wraps at the same width that renderRpPopup uses for the body (textRect.w - 24), so lines are
     * not cut again when drawn. Overlong unlabelled lines are re-wrapped, then lines are packed
     * into pages of textRect.h / lineHeight lines. Example: with a lineHeight of 10, a 170 px text
     * area holds 17 lines per page.
     */
    private fun computeRpPopupPages(layout: RpPopupLayout): List<List<RpPopupLine>> {
        val textMaxWidth = (layout.textRect.w - 24).coerceAtLeast(1)
        val rawLines = buildRpPopupLines(textMaxWidth)
        val wrappedLines = mutableListOf<RpPopupLine>()
        rawLines.forEach { line ->
            if (line.label == null && line.value.isNotBlank() && field_22793.method_1727(line.value) > textMaxWidth) {
                val wrapped = wrapStringToWidth(line.value, textMaxWidth)
                wrapped.forEachIndexed { idx, piece ->
                    wrappedLines.add(RpPopupLine(value = piece, pageBreakBefore = line.pageBreakBefore && idx == 0))
                }
            } else {
                wrappedLines.add(line)
            }
        }
        val lineHeight = field_22793.field_2000 + 1
        val visibleLines = (layout.textRect.h / lineHeight).coerceAtLeast(1)
        val pages = mutableListOf<List<RpPopupLine>>()
        var currentPage = mutableListOf<RpPopupLine>()
        wrappedLines.forEach { line ->
            if (line.pageBreakBefore && currentPage.isNotEmpty()) {
                pages.add(currentPage)
                currentPage = mutableListOf()
            }
            currentPage.add(line.copy(pageBreakBefore = false))
            if (currentPage.size >= visibleLines) {
                pages.add(currentPage)
                currentPage = mutableListOf()
            }
        }
        if (currentPage.isNotEmpty()) {
            pages.add(currentPage)
        }
        // Always returns at least one page, so renderRpPopup can index pages after clamping.
        return pages.ifEmpty { listOf(listOf(RpPopupLine(value = ""))) }
    }

    /**
     * The previous arrow is 20 px from the popup's left edge, and both arrows sit 33 px above the
     * bottom. indicatorY, 10 px below the top, is where renderRpPopup draws the title.
     */
    private fun computeRpPopupPaginationLayout(popup: RpPopupLayout): RpPopupPaginationLayout {
        val prevInsetX = 20
        val nextInsetX = 112
        val rowBottomGap = 33
        val navRowY = popup.rect.y + popup.rect.h - rpPopupNavHitH - rowBottomGap
        val prevRect = Rect(popup.rect.x + prevInsetX, navRowY, rpPopupNavHitW, rpPopupNavHitH)
        // `nextInsetX` is measured from the popup's right edge to the button's right side,
        // mirroring the previous button.
        val nextRect = Rect(popup.rect.x + popup.rect.w - nextInsetX - rpPopupNavHitW, navRowY, rpPopupNavHitW, rpPopupNavHitH)
        val indicatorY = popup.rect.y + 10
        return RpPopupPaginationLayout(prevRect, nextRect, indicatorY)
    }

    private fun renderRpPopupNavTexture(
        graphics: class_332,
        rect: Rect,
        texture: class_2960,
        hoverTexture: class_2960,
        disabledTexture: class_2960,
        hovered: Boolean,
        enabled: Boolean
    ) {
        // The disabled texture wins over hover, so a hovered arrow that cannot move still looks
        // disabled.
        val renderTexture = if (!enabled) disabledTexture else if (hovered) hoverTexture else texture
        val drawX = rect.x + ((rect.w - rpPopupNavTextureW) / 2)
        val drawY = rect.y + ((rect.h - rpPopupNavTextureH) / 2)
        graphics.method_25290(
            class_10799.field_56883,
            renderTexture,
            drawX,
            drawY,
            0f,
            0f,
            rpPopupNavTextureW,
            rpPopupNavTextureH,
            rpPopupNavTextureW,
            rpPopupNavTextureH
        )
    }

    /**
     * Arrows only act when they can move; a click on a disabled arrow falls through to the bounds
     * check. A click outside the scroll closes the popup, and every click is consumed either way.
     */
    private fun handleRpPopupClick(mouseX: Double, mouseY: Double, ui: ViewLayout): Boolean {
        val popup = computeRpPopupLayout(ui)
        val pages = computeRpPopupPages(popup)
        val maxPageIndex = (pages.size - 1).coerceAtLeast(0)
        val nav = computeRpPopupPaginationLayout(popup)
        val canGoPrev = rpPopupPageIndex > 0
        val canGoNext = rpPopupPageIndex < maxPageIndex
        if (canGoPrev && nav.prevHitRect.contains(mouseX, mouseY)) {
            rpPopupPageIndex = (rpPopupPageIndex - 1).coerceAtLeast(0)
            return true
        }
        if (canGoNext && nav.nextHitRect.contains(mouseX, mouseY)) {
            rpPopupPageIndex = (rpPopupPageIndex + 1).coerceAtMost(maxPageIndex)
            return true
        }
        if (!popup.rect.contains(mouseX, mouseY)) {
            rpPopupOpen = false
            return true
        }
        return true
    }

    /**
     * Pages are rebuilt every frame from live field text, so the stored page index is clamped
     * before it is used to index the page list.
     */
    private fun renderRpPopup(graphics: class_332, ui: ViewLayout, mouseX: Double, mouseY: Double) {
        val popup = computeRpPopupLayout(ui)
        // Dims the panel with a black colour whose alpha is 0x88.
        graphics.method_25294(ui.panel.x, ui.panel.y, ui.panel.x + ui.panel.w, ui.panel.y + ui.panel.h, withAlpha(0x000000, 0x88))
        graphics.method_25290(
            class_10799.field_56883,
            rpScrollTexture,
            popup.rect.x,
            popup.rect.y,
            0f,
            0f,
            popup.rect.w,
            popup.rect.h,
            rpScrollTextureWidth,
            rpScrollTextureHeight
        )
        val pages = computeRpPopupPages(popup)
        val maxPageIndex = (pages.size - 1).coerceAtLeast(0)
        rpPopupPageIndex = rpPopupPageIndex.coerceIn(0, maxPageIndex)
        val currentLines = pages[rpPopupPageIndex]
        val lineHeight = field_22793.field_2000 + 1
        val nav = computeRpPopupPaginationLayout(popup)
        val title = "Persona Details"
        val titleX = popup.textRect.x + 6
        val titleMaxW = (popup.textRect.w - 18).coerceAtLeast(1)
        val titleText = field_22793.method_27523(title, titleMaxW)
        graphics.method_51439(field_22793, class_2561.method_43470(titleText), titleX, nav.indicatorY, 0xFF2A2A10.toInt(), false)

        val bodyX = popup.textRect.x + 2
        val bodyMaxW = (popup.textRect.w - 24).coerceAtLeast(1)
        // The body is bounded to the same width used for wrapping, starting 2 px in from textRect.
        graphics.method_44379(
            popup.textRect.x + 2,
            popup.textRect.y,
            popup.textRect.x + 2 + bodyMaxW,
            popup.textRect.y + popup.textRect.h
        )
        var y = popup.textRect.y + 5
        currentLines.forEach { line ->
            if (line.label != null) {
                val labelText = field_22793.method_27523(line.label, bodyMaxW)
                graphics.method_51439(field_22793, class_2561.method_43470(labelText), bodyX, y, 0xFF2A2A10.toInt(), false)
                val labelWidth = field_22793.method_1727(labelText)
                val valueX = bodyX + labelWidth
                val valueMaxW = (bodyMaxW - labelWidth).coerceAtLeast(1)
                val valueText = field_22793.method_27523(line.value, valueMaxW)
                graphics.method_51439(field_22793, class_2561.method_43470(valueText), valueX, y, 0xFF2A2A10.toInt(), false)
            } else {
                val valueText = field_22793.method_27523(line.value, bodyMaxW)
                graphics.method_51439(field_22793, class_2561.method_43470(valueText), bodyX, y, 0xFF2A2A10.toInt(), false)
            }
            y += lineHeight
        }
        graphics.method_44380()

        val canGoPrev = rpPopupPageIndex > 0
        val canGoNext = rpPopupPageIndex < maxPageIndex
        val prevHovered = nav.prevHitRect.contains(mouseX, mouseY)
        val nextHovered = nav.nextHitRect.contains(mouseX, mouseY)
        renderRpPopupNavTexture(
            graphics,
            nav.prevHitRect,
            rpPopupPrevTexture,
            rpPopupPrevHoverTexture,
            rpPopupPrevDisabledTexture,
            prevHovered,
            canGoPrev
        )
        renderRpPopupNavTexture(
            graphics,
            nav.nextHitRect,
            rpPopupNextTexture,
            rpPopupNextHoverTexture,
            rpPopupNextDisabledTexture,
            nextHovered,
            canGoNext
        )
    }

    /**
     * Shown only when the trimmed bio is wider than its box minus 6 px. It draws up to two italic
     * lines under the box, and adds "..." to the second line when more text remains. The text
     * types out while the box is hovered or method_25370 reports true.
     */
    private fun renderBioFieldOverflowPreview(
        dc: class_332,
        frame: CellFrame,
        mouseX: Double,
        mouseY: Double,
    ) {
        val bioFieldRect = frame.fieldRects.firstOrNull { it.first == "persona_bio" }?.second ?: return
        val widget = fields["persona_bio"] ?: return
        val raw = widget.method_1882().trim()
        if (raw.isBlank()) return
        val maxTextW = (bioFieldRect.w - 6).coerceAtLeast(1)
        if (field_22793.method_1727(raw) <= maxTextW) return

        val active = bioFieldRect.contains(mouseX, mouseY) || widget.method_25370()
        val animated = resolveOneShotTypewriter(
            key = "persona-bio-field-overflow",
            text = raw,
            active = active,
            reduced = context.config.current.ui.reducedMotion,
        )
        val wrapped = wrapStringToWidth(animated, maxTextW)
        val previewLines = wrapped.take(2)
        var yy = bioFieldRect.y + bioFieldRect.h + 2
        previewLines.forEachIndexed { i, line ->
            val isLast = i == previewLines.lastIndex
            val hasOverflow = wrapped.size > previewLines.size && isLast
            val content = if (hasOverflow) {
                field_22793.method_27523(line + "...", maxTextW)
            } else {
                field_22793.method_27523(line, maxTextW)
            }
            dc.method_51439(field_22793, class_2561.method_43470(content).method_27694 { style -> style.method_10978(true) }, bioFieldRect.x + 2, yy, -6645136, false)
            yy += field_22793.field_2000 + 1
        }
    }

    private fun renderToasts(
        dc: class_332,
        ui: ViewLayout,
    ) {
        // Toasts live 2200 ms: they slide in over the first 220 ms and fade out over the last 280 ms.
        val now = System.currentTimeMillis()
        // Toasts are kept in push order, so only the front needs checking for expiry.
        while (toasts.isNotEmpty() && now - toasts.first().startedAtMs >= 2200L) {
            toasts.removeFirst()
        }
        if (toasts.isEmpty()) return

        // The newest toast is drawn at the top, with older ones stacked below it in 28 px steps.
        val newestFirst = toasts.toList().asReversed()
        var yy = ui.formArea.y + 8
        for (toast in newestFirst) {
            val age = now - toast.startedAtMs
            // While sliding in, a toast starts 40 px to the right and eases into place. Reduced
            // motion skips the slide.
            val animOffset = if (age < 220L && !context.config.current.ui.reducedMotion) {
                val p = (age.toFloat() / 220f).coerceIn(0f, 1f)
                val eased = Easing.easeOutCubic(p)
                ((1f - eased) * 40f).toInt()
            } else {
                0
            }
            // Alpha falls linearly over the last 280 ms. Example: at 2060 ms the fade is half
            // done, so alpha is 127.
            val alpha = if (age > 1920L) {
                val out = ((age - 1920L).toFloat() / 280f).coerceIn(0f, 1f)
                (255f * (1f - out)).toInt().coerceIn(0, 255)
            } else {
                255
            }
            val text = "${toast.tone.icon} ${toast.text}"
            // At least 120 px wide and at most the form width minus 12. That upper limit is itself
            // held at 120 or more, so coerceIn always has a valid range.
            val width = (field_22793.method_1727(text) + 16).coerceIn(120, (ui.formArea.w - 12).coerceAtLeast(120))
            val x = ui.formArea.x + ui.formArea.w - 8 - width + animOffset
            val h = 24
            dc.method_25294(x, yy, x + width, yy + h, withAlpha(-14013932, alpha))
            dc.method_73198(x, yy, width, h, withAlpha(-4671366, alpha))
            dc.method_51439(field_22793, class_2561.method_43470(text), x + 8, yy + 8, withAlpha(toast.tone.color, alpha), false)
            yy += h + 4
        }
    }

    private fun renderCommandTooltip(
        dc: class_332,
        mx: Int,
        my: Int,
        formLayout: FormLayout,
    ) {
        // When nothing is hovered the hover state is reset, so returning to the same icon restarts
        // the 400 ms wait.
        val hoveredInfo = formLayout.cells.firstOrNull { it.infoRect.contains(mx.toDouble(), my.toDouble()) }?.spec
        val now = System.currentTimeMillis()
        if (hoveredInfo == null) {
            infoHoverCellId = null
            infoHoverStartedAt = 0L
            return
        }
        // On the first frame over a new icon, the start time is recorded and nothing is drawn.
        if (infoHoverCellId != hoveredInfo.id) {
            infoHoverCellId = hoveredInfo.id
            infoHoverStartedAt = now
            return
        }
        // The hint appears only after the info icon has been hovered for 400 ms.
        if (now - infoHoverStartedAt < 400L) return

        val text = hoveredInfo.commandHint
        val pad = 5
        val width = field_22793.method_1727(text) + pad * 2
        val height = field_22793.field_2000 + pad * 2
        var x = mx + 10
        var y = my + 10
        // Shifts the box left or up so it stays at least 8 px inside the screen bounds field_22789
        // x field_22790.
        if (x + width > field_22789 - 8) x = field_22789 - 8 - width
        if (y + height > field_22790 - 8) y = field_22790 - 8 - height

        dc.method_25294(x, y, x + width, y + height, -14013932)
        dc.method_73198(x, y, width, height, -4671366)
        dc.method_51439(field_22793, class_2561.method_43470(text), x + pad, y + pad, -3618656, false)
    }

    /**
     * Skipped under reduced motion. Otherwise a black wash whose alpha falls from 200 to 0 over
     * 160 ms covers the form area after a tab switch; alpha shl 24 leaves the RGB at zero.
     */
    private fun renderTabTransitionOverlay(
        dc: class_332,
        ui: ViewLayout,
    ) {
        if (context.config.current.ui.reducedMotion) return
        val t = Easing.progress(tabSwitchedAtMs, 160L)
        val eased = Easing.easeOutCubic(t)
        if (eased >= 1f) return
        val alpha = ((1f - eased) * 200f).toInt().coerceIn(0, 255)
        dc.method_25294(ui.formArea.x + 1, ui.formArea.y + 1, ui.formArea.x + ui.formArea.w - 1, ui.formArea.y + ui.formArea.h - 1, (alpha shl 24))
    }

    /**
     * The first cell containing the point handles the click. Kind-specific controls are tested
     * before the apply and clear buttons. Returns false when no control was hit, which lets
     * mouseClicked close an open dropdown.
     */
    private fun handleFormClick(
        mouseX: Double,
        mouseY: Double,
        formLayout: FormLayout,
    ): Boolean {
        for (frame in formLayout.cells) {
            if (!frame.rect.contains(mouseX, mouseY)) continue
            if (frame.spec.kind == CellKind.INLINE_COLOR_PICKER) {
                // Swatch hits use the unscaled rects, so the pop animation does not move the
                // clickable area.
                val swatch = frame.swatches.firstOrNull { it.rect.contains(mouseX, mouseY) }
                if (swatch != null) {
                    selectCardColorSwatch(swatch.color)
                    return true
                }
                // The colour picker handles its own clear here, sending clearcolor, so handleClear
                // has no branch for this cell.
                frame.clearRect?.let {
                    if (it.contains(mouseX, mouseY)) {
                        selectedCardHex = null
                        field_22787?.let { client ->
                            NativeComposerCore.sendChannelCommand(client, "/cex clearcolor")
                        }
                        pushToast("Card color cleared.", ToastTone.SUCCESS)
                        return true
                    }
                }
            }
            if (frame.spec.kind == CellKind.BIRTH_YEAR_ERA) {
                frame.selectorLeftRect?.let {
                    if (it.contains(mouseX, mouseY)) {
                        setYearEraMode(YearEraMode.FIRST_AGE)
                        return true
                    }
                }
                frame.selectorRightRect?.let {
                    if (it.contains(mouseX, mouseY)) {
                        setYearEraMode(YearEraMode.SECOND_AGE)
                        return true
                    }
                }
            }
            // The calendar button is tested before its rows, then the month button, then its rows.
            if (frame.spec.kind == CellKind.MONTH_SELECTOR) {
                val calendar = selectedCalendarSystem()
                val dropdownRows = buildBirthDropdownRows(frame, calendar)
                frame.selectorLeftRect?.let {
                    if (it.contains(mouseX, mouseY)) {
                        birthCalendarDropdownOpen = !birthCalendarDropdownOpen
                        if (birthCalendarDropdownOpen) birthMonthDropdownOpen = false
                        return true
                    }
                }
                // The open calendar list is drawn over the month button, so its rows are tested
                // before that button.
                dropdownRows.calendarRows.firstOrNull { it.second.contains(mouseX, mouseY) }?.let { (option, _) ->
                    setCalendarSystem(option)
                    birthCalendarDropdownOpen = false
                    birthMonthDropdownOpen = false
                    return true
                }
                frame.selectorRightRect?.let {
                    if (it.contains(mouseX, mouseY)) {
                        birthMonthDropdownOpen = !birthMonthDropdownOpen
                        if (birthMonthDropdownOpen) birthCalendarDropdownOpen = false
                        return true
                    }
                }
                dropdownRows.monthRows.firstOrNull { it.second.contains(mouseX, mouseY) }?.let { (option, _) ->
                    setBirthMonth(option)
                    birthMonthDropdownOpen = false
                    return true
                }
                // A click elsewhere in the month cell closes any open dropdown, then falls through
                // to the apply and clear checks.
                if (birthCalendarDropdownOpen || birthMonthDropdownOpen) {
                    birthCalendarDropdownOpen = false
                    birthMonthDropdownOpen = false
                }
            }
            frame.applyRect?.let {
                if (it.contains(mouseX, mouseY)) {
                    handleApply(frame.spec)
                    return true
                }
            }
            frame.clearRect?.let {
                if (it.contains(mouseX, mouseY)) {
                    handleClear(frame.spec)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Selects the colour locally at once, starts its pop, sends the cardcolor command when
     * field_22787 is present, and shows a toast. There are no fields, so lastDispatched is not
     * touched.
     */
    private fun selectCardColorSwatch(color: NativeComposerCore.EmoteColor) {
        selectedCardHex = color.hex
        swatchPopStartedAt[color.hex] = System.currentTimeMillis()
        val command = cexCardColorCommand(color)
        field_22787?.let { client ->
            NativeComposerCore.sendChannelCommand(client, command)
        }
        pushToast("Card color set to ${color.displayName}.", ToastTone.SUCCESS)
    }

    private fun cexCardColorCommand(color: NativeComposerCore.EmoteColor): String {
        // The id is trimmed and lowercased, and a blank id is sent as "dark_gray".
        val colorId = color.id.trim().lowercase(Locale.ROOT).ifBlank { "dark_gray" }
        return "/cex cardcolor $colorId"
    }

    /**
     * Each entry is quoted, so spaces survive as single arguments. Example: slot 2 with "Rank" and
     * "Sir Lee" gives /cex customtag set 2 "Rank" "Sir Lee".
     */
    private fun cexCustomTagSetCommand(slot: Int, entry1: String, entry2: String): String {
        return "/cex customtag set $slot ${quoteCommandArg(entry1)} ${quoteCommandArg(entry2)}"
    }

    private fun cexCustomTagDeleteCommand(slot: Int): String {
        return "/cex customtag delete $slot"
    }

    private fun quoteCommandArg(raw: String): String {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled. Example: a"b\c becomes "a\"b\\c".
        val escaped = raw
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
        return "\"$escaped\""
    }

    // ── Handlers ─────────────────────────────────────────────────────────

    private fun handleApply(spec: CellSpec) {
        // Each branch checks its trimmed field text and returns early with an error toast if it
        // fails. On success it sends the command when field_22787 is present, then records the
        // values in lastDispatched and shows a success toast, even when nothing could be sent.
        when (spec.id) {
            "persona_name" -> {
                val v = fieldValue("persona_name")
                if (v.isBlank()) return pushToast("Persona name is required.", ToastTone.ERROR)
                this.field_22787?.let { NativeComposerCore.sendChannelCommand(it, "/persona name $v") }
                rememberDispatched(spec)
                pushToast("Persona name saved.", ToastTone.SUCCESS)
            }
            "persona_age" -> {
                val v = fieldValue("persona_age")
                if (v.isBlank()) return pushToast("Age is required.", ToastTone.ERROR)
                // The widget filter lets through digits and '-', so toIntOrNull is what rejects
                // text like "1-2"; "-5" passes.
                if (v.toIntOrNull() == null) return pushToast("Age must be a number.", ToastTone.ERROR)
                this.field_22787?.let { NativeComposerCore.sendChannelCommand(it, "/persona age $v") }

                // Derive the birth year from the new age.
                val computed = recalculateBirthYearFromAge(sendToServer = true)

                rememberDispatched(spec)
                if (computed != null) {
                    pushToast(
                        "Age saved. Birth year ${computed.birthYear} (${computed.calendarSystem.label}, ${computed.oocWeekOfBirth}).",
                        ToastTone.SUCCESS
                    )
                } else {
                    pushToast("Character age saved.", ToastTone.SUCCESS)
                }
            }
            "persona_year" -> {
                val y = fieldValue("persona_year")
                if (y.isBlank()) return pushToast("Year is required.", ToastTone.ERROR)
                if (y.toIntOrNull() == null) return pushToast("Year must be a number.", ToastTone.ERROR)
                this.field_22787?.let { NativeComposerCore.sendChannelCommand(it, "/persona birthyear $y") }

                // Recompute the age from the new birth year.
                val computedAge = recalculateAgeFromBirthYear(sendToServer = true)

                rememberDispatched(spec)
                if (computedAge != null) {
                    pushToast("Birth year saved. Age auto-set to $computedAge.", ToastTone.SUCCESS)
                } else {
                    pushToast("Birth year saved.", ToastTone.SUCCESS)
                }
            }
            "persona_birth_month" -> {
                // Sends no month command of its own. It only recomputes and sends the age from the
                // stored birth year, using the era's calendar.
                val selectedMonth = selectedBirthMonthOption()
                if (selectedMonth == null) {
                    return pushToast("Select a birth month first.", ToastTone.ERROR)
                }

                // Month change should refresh derived persona age immediately.
                val computedAge = recalculateAgeFromBirthYear(sendToServer = true)

                rememberDispatched(spec)
                if (computedAge != null) {
                    pushToast(
                        "Birth month saved (${selectedMonth.monthName}); age auto-set to $computedAge.",
                        ToastTone.SUCCESS
                    )
                } else {
                    pushToast("Birth month saved (${selectedMonth.displayLabel}).", ToastTone.SUCCESS)
                }
            }
            "persona_bio" -> {
                val v = fieldValue("persona_bio")
                if (v.isBlank()) return pushToast("Bio is required.", ToastTone.ERROR)
                this.field_22787?.let { NativeComposerCore.sendChannelCommand(it, "/persona addbio $v") }
                rememberDispatched(spec)
                pushToast("Bio saved.", ToastTone.SUCCESS)
            }
            "persona_culture" -> {
                val v = fieldValue("persona_culture_text")
                if (v.isBlank()) return pushToast("Culture is required.", ToastTone.ERROR)
                this.field_22787?.let { NativeComposerCore.sendChannelCommand(it, "/cex culture $v") }
                rememberDispatched(spec)
                pushToast("Culture saved.", ToastTone.SUCCESS)
            }
            "persona_creature" -> {
                val link = fieldValue("persona_creature_url")
                // Both link cells and the creature cell share isValidLink, so a bare domain
                // without an http or https scheme is refused.
                if (!isValidLink(link)) return pushToast("Link must start with http:// or https://.", ToastTone.ERROR)
                this.field_22787?.let { NativeComposerCore.sendChannelCommand(it, "/cex creature $link") }
                rememberDispatched(spec)
                pushToast("Creature link saved.", ToastTone.SUCCESS)
            }
            "profile_biolink" -> {
                val link = fieldValue("profile_biolink")
                if (!isValidLink(link)) return pushToast("Link must start with http:// or https://.", ToastTone.ERROR)
                this.field_22787?.let { NativeComposerCore.sendChannelCommand(it, "/cexbio $link") }
                rememberDispatched(spec)
                pushToast("Bio link applied.", ToastTone.SUCCESS)
            }
            "profile_artlink" -> {
                val link = fieldValue("profile_artlink")
                if (!isValidLink(link)) return pushToast("Link must start with http:// or https://.", ToastTone.ERROR)
                this.field_22787?.let { NativeComposerCore.sendChannelCommand(it, "/cex art $link") }
                rememberDispatched(spec)
                pushToast("Art link applied.", ToastTone.SUCCESS)
            }
            "profile_creature_visibility" -> {
                // The command is chosen from the state before the flip, so the first apply sends
                // hidecreature and the next sends listca.
                val command = if (creatureHidden) "/cex listca" else "/cex hidecreature"
                this.field_22787?.let { NativeComposerCore.sendChannelCommand(it, command) }
                creatureHidden = !creatureHidden
                pushToast(if (creatureHidden) "Creature hidden." else "Creature shown.", ToastTone.SUCCESS)
            }
            "custom_slot_1", "custom_slot_2", "custom_slot_3" -> {
                // Blank-only entries are refused, so a slot needs two non-blank values to be
                // saved; deleting uses the clear button.
                val slot = spec.slotIndex ?: return
                val desc = fieldValue("custom_tag_${slot}_entry1")
                val value = fieldValue("custom_tag_${slot}_entry2")
                if (desc.isBlank() || value.isBlank()) return pushToast("Both entries required.", ToastTone.ERROR)
                val command = cexCustomTagSetCommand(slot, desc, value)
                this.field_22787?.let { NativeComposerCore.sendChannelCommand(it, command) }
                rememberDispatched(spec)
                pushToast("Slot $slot saved.", ToastTone.SUCCESS)
            }
            else -> pushToast("Action not wired for ${spec.label}.", ToastTone.ERROR)
        }
    }

    /**
     * Each branch empties its widgets and sets lastDispatched to "", so the cleared cell does not
     * show as unsaved. Only some branches send a command; the birth-month clear stays local.
     */
    private fun handleClear(spec: CellSpec) {
        when (spec.id) {
            "persona_year" -> {
                this.field_22787?.let { NativeComposerCore.sendChannelCommand(it, "/persona clearage") }
                fields["persona_year"]?.method_1852("")
                lastDispatched["persona_year"] = ""
                // Clearing the year also puts the era back to FA without a toast, and records FA
                // as the era's baseline.
                setYearEraMode(YearEraMode.FIRST_AGE, showToast = false)
                lastDispatched["persona_year_era"] = YearEraMode.FIRST_AGE.key
                pushToast("Birth year cleared.", ToastTone.SUCCESS)
            }
            "persona_birth_month" -> {
                fields["persona_birth_month"]?.method_1852("")
                lastDispatched["persona_birth_month"] = ""
                fields["persona_calendar_system"]?.method_1852("")
                lastDispatched["persona_calendar_system"] = ""
                birthCalendarDropdownOpen = false
                birthMonthDropdownOpen = false
                // With both texts emptied, this refills the first calendar and its first month.
                ensureBirthMonthSelection()
                pushToast("Birth month cleared.", ToastTone.SUCCESS)
            }
            "persona_bio" -> {
                this.field_22787?.let { NativeComposerCore.sendChannelCommand(it, "/persona clearbio") }
                fields["persona_bio"]?.method_1852("")
                lastDispatched["persona_bio"] = ""
                pushToast("Bio cleared.", ToastTone.SUCCESS)
            }
            "persona_culture" -> {
                this.field_22787?.let { NativeComposerCore.sendChannelCommand(it, "/cex clearculture") }
                fields["persona_culture_text"]?.method_1852("")
                lastDispatched["persona_culture_text"] = ""
                pushToast("Culture cleared.", ToastTone.SUCCESS)
            }
            "persona_creature" -> {
                this.field_22787?.let { NativeComposerCore.sendChannelCommand(it, "/cex clearcreature") }
                fields["persona_creature_url"]?.method_1852("")
                lastDispatched["persona_creature_url"] = ""
                pushToast("Creature link cleared.", ToastTone.SUCCESS)
            }
            "profile_biolink" -> {
                this.field_22787?.let { NativeComposerCore.sendChannelCommand(it, "/cex clearbio") }
                fields["profile_biolink"]?.method_1852("")
                lastDispatched["profile_biolink"] = ""
                pushToast("Bio link cleared.", ToastTone.SUCCESS)
            }
            "profile_artlink" -> {
                this.field_22787?.let { NativeComposerCore.sendChannelCommand(it, "/cex clearart") }
                fields["profile_artlink"]?.method_1852("")
                lastDispatched["profile_artlink"] = ""
                pushToast("Art link cleared.", ToastTone.SUCCESS)
            }
            "custom_slot_1", "custom_slot_2", "custom_slot_3" -> {
                val slot = spec.slotIndex ?: return
                val command = cexCustomTagDeleteCommand(slot)
                this.field_22787?.let { NativeComposerCore.sendChannelCommand(it, command) }
                fields["custom_tag_${slot}_entry1"]?.method_1852("")
                fields["custom_tag_${slot}_entry2"]?.method_1852("")
                lastDispatched["custom_tag_${slot}_entry1"] = ""
                lastDispatched["custom_tag_${slot}_entry2"] = ""
                pushToast("Slot $slot deleted.", ToastTone.SUCCESS)
            }
        }
    }

    // ── Init widgets ─────────────────────────────────────────────────────

    private fun initFieldWidgets() {
        // associateBy keeps one definition per key, the last one seen, so a key shared between
        // cells gets a single widget. Widgets start at 0,0 and 80 px wide, and syncFieldLayout
        // positions them each frame.
        val allDefs = tabSections.values
            .flatten()
            .flatMap { it.cells }
            .flatMap { it.fields }
            .associateBy { it.key }

        allDefs.values.forEach { def ->
            val w = class_342(field_22793, 0, 0, 80, 16, class_2561.method_43470(def.key))
            w.method_1880(def.maxLen)
            w.method_47404(class_2561.method_43470(def.placeholder))
            w.method_1858(true)
            // The predicate passed to method_1890 decides which texts are accepted. Link fields
            // refuse spaces and control characters; numeric fields take only digits and '-'. Both
            // keep the maxLen limit.
            if (def.linkOnly) {
                w.method_1890 { it.length <= def.maxLen && it.all { ch -> ch > ' ' && ch != '\n' } }
            } else if (def.numericOnly) {
                w.method_1890 { it.length <= def.maxLen && it.all { ch -> ch.isDigit() || ch == '-' } }
            }
            method_37063(w)
            fields[def.key] = w
        }
    }

    /**
     * The era, month and calendar FieldDefs get widgets like any other field, but no cell gives
     * them an on-screen box, so their text is only changed by the buttons and dropdowns.
     */
    private fun buildTabSections() {
        val personaName = FieldDef("persona_name", "Persona name", "Name", 48)
        val personaBio = FieldDef("persona_bio", "Bio", "Write a short persona bio...", 256)
        val personaYear = FieldDef("persona_year", "Birth year", "1487", 5, numericOnly = true)
        val personaYearEra = FieldDef("persona_year_era", "Era", "FA", 2)
        val personaAge = FieldDef("persona_age", "Character age", "27", 5, numericOnly = true)
        val personaBirthMonth = FieldDef("persona_birth_month", "Birth month", "Human: Sun's Smile", 96)
        val personaCalendarSystem = FieldDef("persona_calendar_system", "Calendar system", "Mankind", 64)
        val personaGender = FieldDef("persona_gender", "Gender", "Gender", 32)
        val personaCreatureUrl = FieldDef("persona_creature_url", "Creature URL", "https://example.com/creature", 256, linkOnly = true)
        val personaCultureText = FieldDef("persona_culture_text", "Culture", "Culture", 64)

        val profileBioLink = FieldDef("profile_biolink", "Bio link", "https://example.com/bio", 256, linkOnly = true)
        val profileArtLink = FieldDef("profile_artlink", "Art link", "https://example.com/art", 256, linkOnly = true)
        val custom1Entry1 = FieldDef("custom_tag_1_entry1", "Entry 1", "Entry 1", 32)
        val custom1Entry2 = FieldDef("custom_tag_1_entry2", "Entry 2", "Entry 2", 32)
        val custom2Entry1 = FieldDef("custom_tag_2_entry1", "Entry 1", "Entry 1", 32)
        val custom2Entry2 = FieldDef("custom_tag_2_entry2", "Entry 2", "Entry 2", 32)
        val custom3Entry1 = FieldDef("custom_tag_3_entry1", "Entry 1", "Entry 1", 32)
        val custom3Entry2 = FieldDef("custom_tag_3_entry2", "Entry 2", "Entry 2", 32)

        // Cell ids here are the keys handleApply and handleClear switch on, and the commandHint
        // text is what the info tooltip shows.
        tabSections[PersonaTab.PERSONA] = listOf(
            SectionSpec(
                "-- Persona --",
                listOf(
                    CellSpec("persona_name", "Persona name", "/persona name <name>", listOf(personaName), CellKind.STACKED_FIELDS),
                    CellSpec("persona_bio", "Bio", "/persona addbio <bio>", listOf(personaBio), CellKind.STACKED_FIELDS, clearLabel = "Clear"),
                    CellSpec("persona_year", "Birth year", "/persona birthyear <year>", listOf(personaYear, personaYearEra), CellKind.BIRTH_YEAR_ERA, clearLabel = "Clear"),
                    CellSpec("persona_age", "Character age", "/persona age <age>", listOf(personaAge), CellKind.STACKED_FIELDS),
                    CellSpec("persona_birth_month", "Birth month", "Select a month; this sets the calendar used for age/birth-year math.", listOf(personaBirthMonth, personaCalendarSystem), CellKind.MONTH_SELECTOR, clearLabel = "Clear"),
                    CellSpec("persona_gender", "Gender", "No command (local profile field).", listOf(personaGender), CellKind.STACKED_FIELDS, showApply = false),
                    CellSpec("persona_creature", "Creature", "/cex creature <url>", listOf(personaCreatureUrl), CellKind.STACKED_FIELDS, clearLabel = "Clear"),
                    CellSpec("persona_culture", "Culture", "/cex culture <text>", listOf(personaCultureText), CellKind.STACKED_FIELDS, clearLabel = "Clear")
                )
            )
        )

        tabSections[PersonaTab.PROFILE] = listOf(
            SectionSpec(
                "-- Public Profile --",
                listOf(
                    CellSpec("profile_biolink", "Bio link", "/cexbio <biolink>", listOf(profileBioLink), CellKind.STACKED_FIELDS, clearLabel = "Clear"),
                    CellSpec("profile_artlink", "Art link", "/cex art <artlink>", listOf(profileArtLink), CellKind.STACKED_FIELDS, clearLabel = "Clear")
                )
            ),
            SectionSpec(
                "-- Appearance --",
                listOf(
                    CellSpec(
                        "profile_card_color",
                        "Card color",
                        "/cex cardcolor <color_id>",
                        emptyList(),
                        CellKind.INLINE_COLOR_PICKER,
                        clearLabel = "Clear"
                    )
                )
            ),
            SectionSpec(
                "-- Visibility --",
                listOf(
                    CellSpec(
                        "profile_creature_visibility",
                        "Creature visibility",
                        "/cex hidecreature | /cex listca",
                        emptyList(),
                        CellKind.CREATURE_VISIBILITY,
                        applyLabel = "Hide"
                    )
                )
            )
        )

        // The slotIndex values 1 to 3 build the custom_tag_N_entry keys and the slot number sent
        // in the commands.
        tabSections[PersonaTab.CUSTOM_TAGS] = listOf(
            SectionSpec("Slot 1", listOf(CellSpec("custom_slot_1", "Slot 1", "/cex customtag set 1 <entry1> <entry2>", listOf(custom1Entry1, custom1Entry2), CellKind.CUSTOM_TAG_SLOT, applyLabel = "Save", clearLabel = "Delete", slotIndex = 1))),
            SectionSpec("Slot 2", listOf(CellSpec("custom_slot_2", "Slot 2", "/cex customtag set 2 <entry1> <entry2>", listOf(custom2Entry1, custom2Entry2), CellKind.CUSTOM_TAG_SLOT, applyLabel = "Save", clearLabel = "Delete", slotIndex = 2))),
            SectionSpec("Slot 3", listOf(CellSpec("custom_slot_3", "Slot 3", "/cex customtag set 3 <entry1> <entry2>", listOf(custom3Entry1, custom3Entry2), CellKind.CUSTOM_TAG_SLOT, applyLabel = "Save", clearLabel = "Delete", slotIndex = 3)))
        )
    }

    /**
     * The panel is at most 1000 px wide, centred with 8 px spare on each side, and is compact
     * below 720 px. Example: a 600 px wide screen gives a 568 px inner width; the form needs 300,
     * so the rail shrinks from 200 to 170 and the nav from 90 to 82.
     */
    private fun computeViewLayout(): ViewLayout {
        val panelW = minOf(1000, field_22789 - 16)
        val panelH = field_22790 - 22
        val panelX = (field_22789 - panelW) / 2
        val panelY = 10

        val innerX = panelX + 8
        val innerW = panelW - 16
        val titleBarH = 22
        val contentTop = panelY + titleBarH + 8
        val contentH = panelH - titleBarH - 16

        val compact = panelW < 720
        var leftNavW = if (compact) 90 else 110
        var rightRailW = if (compact) 200 else 240
        val gap = 8
        val minFormW = if (compact) 300 else 360
        var formW = innerW - leftNavW - rightRailW - gap * 2

        // Make room for the form: shrink the right rail first, then the left nav.
        if (formW < minFormW) {
            var deficit = minFormW - formW
            val railFloor = if (compact) 170 else 190
            val railShrink = (rightRailW - railFloor).coerceAtLeast(0)
            val useRail = deficit.coerceAtMost(railShrink)
            rightRailW -= useRail
            deficit -= useRail

            // The nav can shrink to 80 px in both modes.
            val navFloor = if (compact) 80 else 80
            val navShrink = (leftNavW - navFloor).coerceAtLeast(0)
            val useNav = deficit.coerceAtMost(navShrink)
            leftNavW -= useNav
            deficit -= useNav

            formW = innerW - leftNavW - rightRailW - gap * 2
            if (deficit > 0) {
                rightRailW = (rightRailW - deficit).coerceAtLeast(150)
                formW = innerW - leftNavW - rightRailW - gap * 2
            }
        }

        // The form never goes below 220 px, even when the columns then run past the panel.
        formW = formW.coerceAtLeast(220)

        val formX = innerX + leftNavW + gap
        val rightX = formX + formW + gap

        val modelControlsH = 26
        val previewY = contentTop
        val modelControlsGapH = 8
        // Height left for the preview and the card after the controls row and its gaps, at least
        // 120.
        val rightRailAvailable = (contentH - modelControlsH - modelControlsGapH).coerceAtLeast(120)

        val minPreviewH = 88
        val minRpCardH = 72
        val previewMax = (rightRailAvailable - minRpCardH).coerceAtLeast(minPreviewH)
        // coerceIn cannot throw because previewMax is never below minPreviewH. Example: contentH
        // 400 gives 366 available, so previewH is 204 and rpCardH is 162.
        val previewH = (rightRailAvailable * 0.56f).toInt().coerceIn(minPreviewH, previewMax)
        // Preview, a 4 px gap, the model-controls row, another 4 px gap, then the RP card. The two
        // 4 px gaps equal modelControlsGapH, so with no clamping the stack fills contentH exactly.
        val rpCardY = previewY + previewH + 4 + modelControlsH + 4
        val rpCardH = (rightRailAvailable - previewH).coerceAtLeast(minRpCardH)

        return ViewLayout(
            panel = Rect(panelX, panelY, panelW, panelH),
            leftNav = Rect(innerX, contentTop, leftNavW, contentH),
            formArea = Rect(formX, contentTop, formW, contentH),
            rightRail = Rect(rightX, contentTop, rightRailW, contentH),
            viewport = Rect(rightX, previewY, rightRailW, previewH),
            modelControls = Rect(rightX, previewY + previewH + 4, rightRailW, modelControlsH),
            rpCard = Rect(rightX, rpCardY, rightRailW, rpCardH),
            titleRuleY = panelY + 22
        )
    }

    /**
     * Walks the active tab's sections with a cursor: 22 px per heading, each cell's height, 6 px
     * between cells and 12 px between sections. Every y is shifted by formScrollPx. These steps
     * must match computeContentHeight, or scrollMax will be wrong.
     */
    private fun computeFormLayout(ui: ViewLayout): FormLayout {
        val sections = tabSections[activeTab] ?: emptyList()
        val viewport = Rect(ui.formArea.x + 8, ui.formArea.y + 8, ui.formArea.w - 16, ui.formArea.h - 16)

        val contentTotal = computeContentHeight(sections, viewport.w)
        val maxScroll = (contentTotal - viewport.h).coerceAtLeast(0)
        // Clamping here means that when content shrinks, for example when a dropdown closes, the
        // scroll position is pulled back at once.
        formScrollPx = formScrollPx.coerceIn(0, maxScroll)

        val headings = mutableListOf<HeadingFrame>()
        val cells = mutableListOf<CellFrame>()
        var cursor = 0
        sections.forEachIndexed { sectionIndex, section ->
            val headingY = viewport.y + cursor - formScrollPx
            val headingTextX = viewport.x
            // The rule starts 8 px after the title, but is held at or before its end, so
            // renderFormArea skips the rule when the title is too wide.
            val headingRuleStart = headingTextX + field_22793.method_1727(section.title) + 8
            val headingRuleEnd = viewport.x + viewport.w - 2
            headings.add(
                HeadingFrame(
                    title = section.title,
                    textX = headingTextX,
                    y = headingY,
                    ruleStartX = headingRuleStart.coerceAtMost(headingRuleEnd),
                    ruleEndX = headingRuleEnd
                )
            )
            cursor += 22

            section.cells.forEachIndexed { cellIndex, spec ->
                val h = cellHeight(spec, viewport.w)
                val cellRect = Rect(viewport.x, viewport.y + cursor - formScrollPx, viewport.w, h)
                cells.add(buildCellFrame(spec, cellRect, viewport.w))
                cursor += h
                if (cellIndex != section.cells.lastIndex) cursor += 6
            }

            if (sectionIndex != sections.lastIndex) cursor += 12
        }

        return FormLayout(headings, cells, contentTotal, viewport, maxScroll)
    }

    /**
     * Same step sizes as computeFormLayout, without building frames. Example: the Persona tab with
     * both dropdowns closed comes to 22 + 582 for the cells + 7 × 6 = 646 px.
     */
    private fun computeContentHeight(sections: List<SectionSpec>, contentWidth: Int): Int {
        if (sections.isEmpty()) return 0
        var out = 0
        sections.forEachIndexed { sectionIndex, section ->
            out += 22
            section.cells.forEachIndexed { cellIndex, spec ->
                out += cellHeight(spec, contentWidth)
                if (cellIndex != section.cells.lastIndex) out += 6
            }
            if (sectionIndex != sections.lastIndex) out += 12
        }
        return out
    }

    /**
     * The info icon is an 8 px square near the top right. The action row sits 24 px above the
     * bottom, with apply at the left and clear 6 px after the apply slot, even when apply is
     * hidden.
     */
    private fun buildCellFrame(spec: CellSpec, rect: Rect, contentWidth: Int): CellFrame {
        val infoRect = Rect(rect.x + rect.w - 15, rect.y + 8, 8, 8)
        val applyW = 56
        val clearW = if (spec.clearLabel != null) 56 else 0
        val actionY = rect.y + rect.h - 24
        // The color picker has no apply button; its clear button sits at the right edge.
        val applyRect = if (spec.kind == CellKind.INLINE_COLOR_PICKER) {
            null
        } else {
            if (spec.showApply) Rect(rect.x + 8, actionY, applyW, 16) else null
        }
        val clearRect = when (spec.kind) {
            CellKind.INLINE_COLOR_PICKER -> Rect(rect.x + rect.w - 64, actionY, 56, 16)
            else -> if (clearW > 0) Rect(rect.x + 8 + applyW + 6, actionY, clearW, 16) else null
        }

        val fieldRects = mutableListOf<Pair<String, Rect>>()
        val colorSwatches = mutableListOf<SwatchFrame>()
        var colorReadoutY: Int? = null
        var selectorLeftRect: Rect? = null
        var selectorRightRect: Rect? = null
        when (spec.kind) {
            CellKind.STACKED_FIELDS -> {
                // Boxes start 24 px below the cell top, 20 px apart, and span the cell width less
                // 16.
                var yy = rect.y + 24
                spec.fields.forEach { def ->
                    fieldRects.add(def.key to Rect(rect.x + 8, yy, rect.w - 16, 16))
                    yy += 20
                }
            }

            CellKind.BIRTH_YEAR_ERA -> {
                // Only the year gets a text box. It is 88 px narrower than the cell, at least 70,
                // leaving room for the 30 px FA and SA buttons at the right.
                val fieldRect = Rect(rect.x + 8, rect.y + 24, (rect.w - 88).coerceAtLeast(70), 16)
                if (spec.fields.isNotEmpty()) {
                    fieldRects.add(spec.fields[0].key to fieldRect)
                }
                val toggleY = rect.y + 24
                selectorLeftRect = Rect(rect.x + rect.w - 74, toggleY, 30, 16)
                selectorRightRect = Rect(rect.x + rect.w - 40, toggleY, 30, 16)
            }

            CellKind.CUSTOM_TAG_SLOT -> {
                // The boxes go at y + 48 because renderCustomTagPreview draws the pills at y + 24.
                // The right box takes whatever width remains up to the 8 px right padding.
                val fieldY = rect.y + 48
                val gap = 6
                val fw = ((rect.w - 16 - gap) / 2).coerceAtLeast(50)
                val leftRect = Rect(rect.x + 8, fieldY, fw, 16)
                val rightRect = Rect(leftRect.x + fw + gap, fieldY, rect.x + rect.w - 8 - (leftRect.x + fw + gap), 16)
                if (spec.fields.size >= 2) {
                    fieldRects.add(spec.fields[0].key to leftRect)
                    fieldRects.add(spec.fields[1].key to rightRect)
                }
            }

            CellKind.INLINE_COLOR_PICKER -> {
                val grid = colorGridMetrics(contentWidth)
                val cols = grid.cols
                val sw = grid.swatchW
                val sh = grid.swatchH
                val startX = rect.x + 8
                val startY = rect.y + 24
                // Swatches fill the grid in row-major order, in palette order.
                NativeComposerCore.emoteColors.forEachIndexed { idx, color ->
                    val col = idx % cols
                    val row = idx / cols
                    val x = startX + col * sw
                    val y = startY + row * sh
                    colorSwatches.add(SwatchFrame(color = color, rect = Rect(x, y, sw, sh)))
                }
                colorReadoutY = rect.y + rect.h - 20
            }

            CellKind.MONTH_SELECTOR -> {
                // Both selectors are full-width buttons, at 24 and 44 px down; this cell places no
                // text boxes.
                selectorLeftRect = Rect(rect.x + 8, rect.y + 24, rect.w - 16, 16)
                selectorRightRect = Rect(rect.x + 8, rect.y + 44, rect.w - 16, 16)
            }

            CellKind.CREATURE_VISIBILITY -> Unit
        }

        return CellFrame(
            spec = spec,
            rect = rect,
            infoRect = infoRect,
            applyRect = applyRect,
            clearRect = clearRect,
            fieldRects = fieldRects,
            swatches = colorSwatches,
            currentLabelY = colorReadoutY,
            selectorLeftRect = selectorLeftRect,
            selectorRightRect = selectorRightRect
        )
    }

  /**
   * Fixed heights per kind. Single-field stacked cells are 66, or 48 without apply; the bio is 96,
   * or 78. The colour picker is 48 + rows × 20 + 32, so 3 rows give 140. An open calendar list
   * adds 6 × 16 + 2 = 98, and an open month list adds 7 × 16 + 2 = 114.
   */
  private fun cellHeight(spec: CellSpec, contentWidth: Int): Int {
    return when (spec.kind) {
      CellKind.STACKED_FIELDS -> {
        val singleField = spec.fields.size <= 1
        if (singleField) if (spec.id == "persona_bio") if (spec.showApply) 96 else 78 else if (spec.showApply) 66 else 48
        else 88
      }
      CellKind.BIRTH_YEAR_ERA -> 78
      CellKind.CUSTOM_TAG_SLOT -> 108
      CellKind.INLINE_COLOR_PICKER -> {
        val colorGrid = colorGridMetrics(contentWidth)
        48 + colorGrid.rows * colorGrid.swatchH + 32
      }
      CellKind.MONTH_SELECTOR -> {
        var out = 96
        if (birthCalendarDropdownOpen) out += calendarSystemOptions.size * 16 + 2
        if (birthMonthDropdownOpen) out += monthOptionsForCalendar(selectedCalendarSystem()).size * 16 + 2
        out
      }
      CellKind.CREATURE_VISIBILITY -> 66
    }
  }

  /**
   * Starts from usableW / 48 columns, kept within 3..6, and drops columns while a swatch would be
   * under 40 px. Example: contentWidth 300 gives usableW 284, 5 columns of 56 px; contentWidth 150
   * gives 134, 3 columns of 44 px.
   */
  private fun colorGridMetrics(contentWidth: Int): ColorGridMetrics {
    val usableW = (contentWidth - 16).coerceAtLeast(120)
    val swatchH = 20
    val maxCols = 6
    val minCols = 3
    val minSwatchW = 40
    var cols = (usableW / 48).coerceIn(minCols, maxCols)
    while (cols > minCols && (usableW / cols) < minSwatchW) cols--
    val swatchW = (usableW / cols).coerceAtLeast(minSwatchW)
    val rows = kotlin.math.ceil(NativeComposerCore.emoteColors.size.toDouble() / cols).toInt().coerceAtLeast(1)
    return ColorGridMetrics(cols, swatchW, swatchH, rows)
  }
  /**
   * Moves each widget to its rect for this frame. field_22764 is set true only when the rect lies
   * wholly inside the viewport, so a box partly scrolled out disappears instead of being cut.
   * Widgets with no rect this frame, from other tabs or with no box at all, get false and the same
   * method_25365(false) call that clearFieldFocus uses.
   */
  private fun syncFieldLayout(formLayout: FormLayout) {
    val visibleArea = formLayout.innerRect
    val positioned = mutableSetOf<String>()
    for (cell in formLayout.cells) {
      for ((k, rect) in cell.fieldRects) {
        val w = fields[k] ?: continue
        w.method_46421(rect.x)
        w.method_46419(rect.y)
        w.method_25358(rect.w)
        val insideVisible = rect.x >= visibleArea.x &&
          rect.y >= visibleArea.y &&
          rect.x + rect.w <= visibleArea.x + visibleArea.w &&
          rect.y + rect.h <= visibleArea.y + visibleArea.h
        w.field_22764 = insideVisible
        positioned += k
      }
    }
    for ((key, w) in fields) {
      if (key !in positioned) {
        w.field_22764 = false
        w.method_25365(false)
      }
    }
  }

  /**
   * Runs on tab switch and on loading a persona, so no hidden widget keeps the focus.
   */
  private fun clearFieldFocus() {
    fields.values.forEach { it.method_25365(false) }
    if (method_25399() != null) method_25395(null)
  }
  /**
   * Repeats the geometry of renderLeftNav, so clicks land on the tabs as drawn.
   */
  private fun tabRectAt(mx: Double, my: Double, ui: ViewLayout): PersonaTab? {
    val tabH = 26
    val gap = 4
    val tabW = (ui.leftNav.w - 10).coerceAtLeast(64)
    var yy = ui.leftNav.y + 8
    for (tab in PersonaTab.entries) {
      val r = Rect(ui.leftNav.x + 6, yy, tabW, tabH)
      if (r.contains(mx, my)) return tab
      yy += tabH + gap
    }
    return null
  }

  /**
   * The visibility button shows the action it will take: "Show" while the creature is hidden,
   * "Hide" otherwise.
   */
  private fun applyLabelFor(spec: CellSpec): String {
    if (spec.id == "profile_creature_visibility") {
      return if (creatureHidden) "Show" else "Hide"
    }
    return spec.applyLabel
  }

  private fun clearLabelFor(spec: CellSpec): String? = spec.clearLabel

  /**
   * Trimmed text, or "" when no widget exists for the key.
   */
  private fun fieldValue(key: String): String = fields[key]?.method_1882()?.trim() ?: ""

  /**
   * Records every field of the spec, including ones without a box such as persona_year_era for the
   * year cell.
   */
  private fun rememberDispatched(spec: CellSpec) {
    spec.fields.forEach { def -> lastDispatched[def.key] = fieldValue(def.key) }
  }

  /**
   * A key never recorded counts as "", so a field with any text shows as unsaved until it is
   * applied, cleared or loaded from a persona.
   */
  private fun isUnsaved(spec: CellSpec): Boolean {
    if (spec.fields.isEmpty()) return false
    return spec.fields.any { def -> fieldValue(def.key) != (lastDispatched[def.key] ?: "") }
  }

  /**
   * Replaces the calendar text with the matching option's key, matched by key or label, with the
   * first option as the fallback. The month text is set to a parsed month or the calendar's first
   * month. putIfAbsent keeps any baseline already recorded. Example: calendar "mankind" with month
   * "Sun's Smile" becomes "HUMAN|Sun's Smile".
   */
  private fun ensureBirthMonthSelection() {
    val currentSystemRaw = fieldValue("persona_calendar_system")
    val currentSystem = calendarSystemOptions.firstOrNull {
      it.key.equals(currentSystemRaw, ignoreCase = true) || it.label.equals(currentSystemRaw, ignoreCase = true)
    } ?: calendarSystemOptions.first()
    fields["persona_calendar_system"]?.method_1852(currentSystem.key)
    lastDispatched.putIfAbsent("persona_calendar_system", currentSystem.key)
    val monthChoices = monthOptionsForCalendar(currentSystem)
    val currentMonth = parseBirthMonthOption(fieldValue("persona_birth_month"), currentSystem)
    val resolvedMonth = currentMonth ?: monthChoices.firstOrNull()
    if (resolvedMonth != null) {
      fields["persona_birth_month"]?.method_1852(resolvedMonth.key)
      lastDispatched.putIfAbsent("persona_birth_month", resolvedMonth.key)
    }
  }

  /**
   * Any era text other than FA or SA, ignoring case, is reset to FA.
   */
  private fun ensureYearEraSelection() {
    val raw = fieldValue("persona_year_era")
    if (!raw.equals(YearEraMode.FIRST_AGE.key, ignoreCase = true) &&
      !raw.equals(YearEraMode.SECOND_AGE.key, ignoreCase = true)
    ) {
      fields["persona_year_era"]?.method_1852(YearEraMode.FIRST_AGE.key)
      lastDispatched.putIfAbsent("persona_year_era", YearEraMode.FIRST_AGE.key)
    }
  }

  /**
   * Anything other than SA, blank included, counts as FA.
   */
  private fun selectedYearEraMode(): YearEraMode =
    if (fieldValue("persona_year_era").equals(YearEraMode.SECOND_AGE.key, ignoreCase = true)) {
      YearEraMode.SECOND_AGE
    } else {
      YearEraMode.FIRST_AGE
    }

  private fun setYearEraMode(mode: YearEraMode, showToast: Boolean = true) {
    fields["persona_year_era"]?.method_1852(mode.key)
    if (showToast) {
      pushToast("Year era set to " + mode.label + ".", ToastTone.INFO)
    }
  }

  // Accepts an option key, a "PROFILE|Month" pair, or a bare month name.
  private fun parseBirthMonthOption(raw: String, system: CalendarSystemOption): BirthMonthOption? {
    // Every lookup is limited to the calendar's own months. Example: "DWARVEN|Belka's Embrace"
    // under Mankind matches no key, and the DWARVEN filter finds nothing among HUMAN months, so
    // the result is null rather than a bare-name match.
    if (raw.isBlank()) return null
    val profileMonths = monthOptionsForCalendar(system)
    profileMonths.firstOrNull { it.key.equals(raw, ignoreCase = true) }?.let { return it }
    val split = raw.split('|', limit = 2)
    if (split.size == 2) {
      val profile = BirthMonthProfile.entries.firstOrNull { it.name.equals(split[0].trim(), ignoreCase = true) }
      if (profile != null) {
        val month = split[1].trim()
        return profileMonths.firstOrNull { it.profile == profile && it.monthName.equals(month, ignoreCase = true) }
      }
    }
    return profileMonths.firstOrNull { it.monthName.equals(raw.trim(), ignoreCase = true) }
  }

  /**
   * Matches the stored text by key or label, ignoring case; no match gives the first option.
   */
  private fun selectedCalendarSystem(): CalendarSystemOption {
    val raw = fieldValue("persona_calendar_system")
    return calendarSystemOptions.firstOrNull {
      it.key.equals(raw, ignoreCase = true) || it.label.equals(raw, ignoreCase = true)
    } ?: calendarSystemOptions.first()
  }

  /**
   * Keeps the current month only if it parses under the new calendar, otherwise takes that
   * calendar's first month. Example: switching from Mankind to Dwarven Year changes the month to
   * "DWARVEN|Yemekar's Balance".
   */
  private fun setCalendarSystem(option: CalendarSystemOption) {
    fields["persona_calendar_system"]?.method_1852(option.key)
    val monthOptions = monthOptionsForCalendar(option)
    val currentMonth = parseBirthMonthOption(fieldValue("persona_birth_month"), option)
    val resolved = currentMonth ?: monthOptions.firstOrNull()
    if (resolved != null) {
      fields["persona_birth_month"]?.method_1852(resolved.key)
    }
    pushToast("Calendar system: " + option.label + ".", ToastTone.INFO)
  }

  /**
   * Builds a new filtered list on each call, in declaration order.
   */
  private fun monthOptionsForCalendar(system: CalendarSystemOption): List<BirthMonthOption> =
    birthMonthOptions.filter { it.profile == system.profile }

  /**
   * Falls back to the calendar's first month, so this returns null only for a calendar with no
   * months.
   */
  private fun selectedBirthMonthOption(system: CalendarSystemOption = selectedCalendarSystem()): BirthMonthOption? {
    val raw = fieldValue("persona_birth_month")
    return parseBirthMonthOption(raw, system) ?: monthOptionsForCalendar(system).firstOrNull()
  }

  private fun setBirthMonth(option: BirthMonthOption) {
    fields["persona_birth_month"]?.method_1852(option.key)
    pushToast("Birth month: " + option.monthName + ".", ToastTone.INFO)
  }

    /**
     * Rows are 16 px tall and start 2 px under their anchor button. The calendar list hangs from
     * the top button over the month button, which is why cellHeight grows while it is open.
     */
    private fun buildBirthDropdownRows(frame: CellFrame, system: CalendarSystemOption): BirthDropdownRows {
        val calendarRows = mutableListOf<Pair<CalendarSystemOption, Rect>>()
        val monthRows = mutableListOf<Pair<BirthMonthOption, Rect>>()
        val rowH = 16

        if (birthCalendarDropdownOpen) {
            val anchor = frame.selectorLeftRect
            if (anchor != null) {
                var yy = anchor.y + anchor.h + 2
                for (option in calendarSystemOptions) {
                    calendarRows.add(option to Rect(anchor.x, yy, anchor.w, rowH))
                    yy += rowH
                }
            }
        }

        if (birthMonthDropdownOpen) {
            val anchor = frame.selectorRightRect
            if (anchor != null) {
                var yy = anchor.y + anchor.h + 2
                for (option in monthOptionsForCalendar(system)) {
                    monthRows.add(option to Rect(anchor.x, yy, anchor.w, rowH))
                    yy += rowH
                }
            }
        }

        return BirthDropdownRows(calendarRows, monthRows)
    }

    /**
     * Year math takes its offset index from the era (FA uses 0, SA uses 3) and keeps only the
     * profile of the selected calendar; that calendar's own offset index is not used here.
     */
    private fun selectedCalendarSystemForYear(): CalendarSystemOption {
        val selected = selectedCalendarSystem()
        return when (selectedYearEraMode()) {
            YearEraMode.FIRST_AGE -> CalendarSystemOption("First Age", 0, selected.profile)
            YearEraMode.SECOND_AGE -> CalendarSystemOption("\"Second Age\"", 3, selected.profile)
        }
    }

    // Each real-world week since the reference date advances the roleplay calendar by one year.
    private fun currentRoleplayYear(system: CalendarSystemOption, date: LocalDate = LocalDate.now()): Int {
        // floorDiv rounds down, so dates before the reference give week counts below zero instead
        // of rounding toward it. Example: 20 days after the reference gives floorDiv 2, so the
        // count is 3 before the offset is added.
        val days = ChronoUnit.DAYS.between(rpReferenceDate, date).toInt()
        val age = Math.floorDiv(days, 7) + 1
        // An index outside rpCalendarYearOffsets is clamped to the nearest end instead of
        // throwing, so SECOND_AGE's index 3 falls back to the last offset when there are fewer
        // than four.
        return age + rpCalendarYearOffsets[system.yearOffsetIndex.coerceIn(0, rpCalendarYearOffsets.lastIndex)]
    }

    /**
     * Subtracts the age from the current calendar year. Example: with a current year of 1950, age
     * 27 gives 1923.
     */
    private fun computeBirthYear(age: Int, system: CalendarSystemOption): Int {
        val current = currentRoleplayYear(system)
        return current - age
    }

    /**
     * Held at 0 or more, so a birth year later than the current one gives age 0.
     */
    private fun computeAgeFromBirthYear(birthYear: Int, system: CalendarSystemOption): Int {
        val current = currentRoleplayYear(system)
        return (current - birthYear).coerceAtLeast(0)
    }

    /**
     * Moves the year onto the index-0 scale, then counts weeks from the reference. Example: under
     * an index-0 system, 1701 is the reference week itself and 1711 is ten weeks later.
     */
    private fun realDateForCalendarYear(year: Int, system: CalendarSystemOption): String {
        val sourceOffset = rpCalendarYearOffsets[system.yearOffsetIndex.coerceIn(0, rpCalendarYearOffsets.lastIndex)]
        val aomYear = year + rpCalendarYearOffsets[0] - sourceOffset
        // currentRoleplayYear counts the reference week itself as year rpReferenceAoMYear + 1.
        val weeksPassed = aomYear - (rpReferenceAoMYear + 1)
        val date = rpReferenceDate.plusWeeks(weeksPassed.toLong())
        return "Week of ${date.format(rpOocFormat)}"
    }

    /**
     * Returns null when the age text is not an integer. Otherwise it writes the year widget, and
     * when sending it also records the year in lastDispatched so the year cell does not show as
     * unsaved.
     */
    private fun recalculateBirthYearFromAge(sendToServer: Boolean): BirthYearComputation? {
        val ageValue = fieldValue("persona_age").toIntOrNull() ?: return null
        val calendar = selectedCalendarSystemForYear()
        val birthYear = computeBirthYear(ageValue, calendar)
        val birthYearText = birthYear.toString()
        fields["persona_year"]?.method_1852(birthYearText)
        if (sendToServer) {
            field_22787?.let { NativeComposerCore.sendChannelCommand(it, "/persona birthyear $birthYearText") }
            lastDispatched["persona_year"] = birthYearText
        }
        return BirthYearComputation(
            calendarSystem = calendar,
            birthYear = birthYear,
            oocWeekOfBirth = realDateForCalendarYear(birthYear, calendar)
        )
    }

    /**
     * The mirror of recalculateBirthYearFromAge: it writes the age widget and, when sending,
     * records the age as dispatched.
     */
    private fun recalculateAgeFromBirthYear(sendToServer: Boolean): Int? {
        val birthYear = fieldValue("persona_year").toIntOrNull() ?: return null
        val calendar = selectedCalendarSystemForYear()
        val age = computeAgeFromBirthYear(birthYear, calendar)
        val ageText = age.toString()
        fields["persona_age"]?.method_1852(ageText)
        if (sendToServer) {
            field_22787?.let { NativeComposerCore.sendChannelCommand(it, "/persona age $ageText") }
            lastDispatched["persona_age"] = ageText
        }
        return age
    }

    /**
     * Stores the raw, untrimmed text of every widget. With no name set, the slot is called
     * "Persona N", where N is the slot count plus 1. At 40 slots the oldest is evicted before the
     * new one is added. The new slot becomes active and the file is rewritten.
     */
    private fun saveCurrentPersonaSnapshot() {
        val fieldsSnapshot = fields.mapValues { (_, field) -> field.method_1882() }
        val displayName = resolveDisplayName(
            snapshotFields = fieldsSnapshot,
            fallback = "Persona ${savedPersonas.size + 1}"
        )
        val snapshot = SavedPersonaSnapshot(
            id = UUID.randomUUID().toString(),
            name = displayName,
            savedAtMs = System.currentTimeMillis(),
            fields = fieldsSnapshot,
            selectedCardHex = selectedCardHex,
            skinTextureId = extractSkinTextureId(currentPlayerSkin())
        )
        if (savedPersonas.size >= 40) {
            val removed = savedPersonas.removeAt(0)
            savedSkinCache.remove(removed.id)
        }
        savedPersonas.add(snapshot)
        currentPlayerSkin()?.let { skin ->
            savedSkinCache[snapshot.id] = skin
        }
        activeSavedPersonaId = snapshot.id
        persistSavedPersonas()
        pushToast("Saved ${snapshot.name}.", ToastTone.SUCCESS)
    }

    /**
     * Keeps the id and saved skin id, and replaces the fields, card colour, name and save time.
     * With no valid active slot it falls back to Save New.
     */
    private fun saveActivePersonaSnapshot() {
        val activeId = activeSavedPersonaId
        if (activeId == null) {
            saveCurrentPersonaSnapshot()
            return
        }
        val idx = savedPersonas.indexOfFirst { snapshot -> snapshot.id == activeId }
        if (idx < 0) {
            saveCurrentPersonaSnapshot()
            return
        }
        val fieldsSnapshot = fields.mapValues { (_, field) -> field.method_1882() }
        val current = savedPersonas[idx]
        val updated = current.copy(
            name = resolveDisplayName(snapshotFields = fieldsSnapshot, fallback = current.name),
            savedAtMs = System.currentTimeMillis(),
            fields = fieldsSnapshot,
            selectedCardHex = selectedCardHex
        )
        savedPersonas[idx] = updated
        persistSavedPersonas()
        pushToast("Saved ${snapshotDisplayName(updated)}.", ToastTone.SUCCESS)
    }

    /**
     * Needs an active slot and a readable live skin texture id. It stores the id in the snapshot
     * and caches the live skin for this session.
     */
    private fun saveSkinForActivePersona() {
        val activeId = activeSavedPersonaId
        if (activeId == null) {
            pushToast("Select a persona slot first.", ToastTone.ERROR)
            return
        }
        val idx = savedPersonas.indexOfFirst { snapshot -> snapshot.id == activeId }
        if (idx < 0) {
            pushToast("Select a persona slot first.", ToastTone.ERROR)
            return
        }
        val skin = currentPlayerSkin()
        val skinId = extractSkinTextureId(skin)
        if (skin == null || skinId == null) {
            pushToast("Could not capture current skin.", ToastTone.ERROR)
            return
        }
        val current = savedPersonas[idx]
        val updated = current.copy(
            savedAtMs = System.currentTimeMillis(),
            skinTextureId = skinId
        )
        savedPersonas[idx] = updated
        savedSkinCache[updated.id] = skin
        persistSavedPersonas()
        pushToast("Skin saved for ${snapshotDisplayName(updated)}.", ToastTone.SUCCESS)
    }

    /**
     * Writes each stored value into its widget and records it as dispatched, so loaded values do
     * not show as unsaved. Widgets with no stored key keep their current text, and creatureHidden
     * is not changed.
     */
    private fun loadPersonaSnapshot(snapshotId: String) {
        val snapshot = savedPersonas.firstOrNull { it.id == snapshotId } ?: return
        snapshot.fields.forEach { (key, value) ->
            fields[key]?.method_1852(value)
            lastDispatched[key] = value
        }
        selectedCardHex = snapshot.selectedCardHex
        activeSavedPersonaId = snapshot.id
        formScrollPx = 0
        clearFieldFocus()
        pushToast("Loaded ${snapshotDisplayName(snapshot)}.", ToastTone.SUCCESS)
    }

    private fun snapshotDisplayName(snapshot: SavedPersonaSnapshot): String =
        resolveDisplayName(snapshotFields = snapshot.fields, fallback = snapshot.name)

    /**
     * The name field wins over the fallback, and either is cut to 40 characters plus "...". A
     * blank fallback becomes "Persona".
     */
    private fun resolveDisplayName(snapshotFields: Map<String, String>, fallback: String): String {
        val fromNameField = snapshotFields["persona_name"]?.trim().orEmpty()
        if (fromNameField.isNotBlank()) {
            return truncateText(fromNameField, 40)
        }
        val source = fallback.ifBlank { "Persona" }
        return truncateText(source, 40)
    }

    /**
     * A missing or blank file leaves the list as it is. The list is cleared only after parsing
     * succeeds. Entries without an id are skipped, and names are recomputed from the stored
     * fields. Any exception shows an error toast.
     */
    private fun loadSavedPersonas() {
        val path = personaStorePath() ?: return
        if (!Files.exists(path)) return
        try {
            val json = Files.readString(path, StandardCharsets.UTF_8)
            if (json.isBlank()) return
            val root = JsonParser.parseString(json).asJsonObject
            val list = root.getAsJsonArray("personas") ?: JsonArray()
            savedPersonas.clear()
            list.forEach { element ->
                val obj = element.asJsonObject
                val id = obj.get("id")?.asString ?: return@forEach
                val rawName = obj.get("name")?.asString ?: "Persona"
                val savedAtMs = obj.get("savedAtMs")?.asLong ?: 0L
                val selectedHex = obj.get("selectedCardHex")?.takeIf { !it.isJsonNull }?.asString
                val skinTextureId = obj.get("skinTextureId")?.takeIf { !it.isJsonNull }?.asString
                val fieldMap = linkedMapOf<String, String>()
                val fieldObj = obj.getAsJsonObject("fields")
                fieldObj?.entrySet()?.forEach { (key, value) ->
                    fieldMap[key] = value?.asString ?: ""
                }
                savedPersonas.add(
                    SavedPersonaSnapshot(
                        id = id,
                        name = resolveDisplayName(snapshotFields = fieldMap, fallback = rawName),
                        savedAtMs = savedAtMs,
                        fields = fieldMap,
                        selectedCardHex = selectedHex,
                        skinTextureId = skinTextureId
                    )
                )
            }
        } catch (e: Exception) {
            pushToast("Could not load saved personas.", ToastTone.ERROR)
        }
    }

    /**
     * Rewrites the whole store from savedPersonas on each call. Null card and skin values are
     * written as JSON null, which the loader's isJsonNull checks skip.
     */
    private fun persistSavedPersonas() {
        val storePath = personaStorePath() ?: return
        try {
            Files.createDirectories(storePath.parent)
            val root = JsonObject()
            val personas = com.google.gson.JsonArray()
            savedPersonas.forEach { persona ->
                val node = JsonObject().apply {
                    addProperty("id", persona.id)
                    addProperty("name", persona.name)
                    addProperty("savedAtMs", persona.savedAtMs)
                    add("fields", gson.toJsonTree(persona.fields))
                    if (persona.selectedCardHex == null) {
                        add("selectedCardHex", com.google.gson.JsonNull.INSTANCE)
                    } else {
                        addProperty("selectedCardHex", persona.selectedCardHex)
                    }
                    if (persona.skinTextureId == null) {
                        add("skinTextureId", com.google.gson.JsonNull.INSTANCE)
                    } else {
                        addProperty("skinTextureId", persona.skinTextureId)
                    }
                }
                personas.add(node)
            }
            root.add("personas", personas)
            Files.writeString(storePath, gson.toJson(root), StandardCharsets.UTF_8)
        } catch (_: Exception) {
            pushToast("Could not save personas.", ToastTone.ERROR)
        }
    }

    /**
     * Null when field_22787 or its run directory is missing; loading and saving then skip without
     * a message.
     */
    private fun personaStorePath(): Path? {
        val mc = field_22787 ?: return null
        val runDir = mc.field_1697 ?: return null
        return runDir.toPath()
            .resolve("config")
            .resolve("glade-nativecomposer-personas.json")
    }

    private fun draftStorePath(): Path? {
        val mc = field_22787 ?: return null
        val runDir = mc.field_1697 ?: return null
        return runDir.toPath()
            .resolve("config")
            .resolve("glade-nativecomposer-character-creator-draft.json")
    }

    /**
     * Restores the tab, card colour, visibility, active slot, scroll and field text; keys with no
     * widget are ignored. The scroll is clamped later by computeFormLayout. Restored text is not
     * added to lastDispatched, so non-empty restored fields that have an apply button show as
     * unsaved.
     */
    private fun loadDraftState() {
        val storePath = draftStorePath() ?: return
        if (!Files.exists(storePath)) return
        try {
            val raw = Files.readString(storePath, StandardCharsets.UTF_8)
            if (raw.isBlank()) return
            val root = JsonParser.parseString(raw).asJsonObject

            activeTab = root.get("activeTab")?.takeIf { !it.isJsonNull }?.asString
                ?.let { r -> PersonaTab.entries.firstOrNull { it.name.equals(r, ignoreCase = true) } }
                ?: activeTab
            selectedCardHex = root.get("selectedCardHex")?.takeIf { !it.isJsonNull }?.asString
            creatureHidden = root.get("creatureHidden")?.takeIf { !it.isJsonNull }?.asBoolean ?: creatureHidden
            activeSavedPersonaId = root.get("activeSavedPersonaId")?.takeIf { !it.isJsonNull }?.asString
            formScrollPx = root.get("formScrollPx")?.takeIf { !it.isJsonNull }?.asInt ?: 0

            root.getAsJsonObject("fields")?.entrySet()?.forEach { (key, value) ->
                fields[key]?.method_1852(value?.takeIf { !it.isJsonNull }?.asString ?: "")
            }
        } catch (_: Exception) {
            // Ignore malformed draft files and continue with defaults.
        }
    }

    /**
     * Keys are written in sorted order so the file content is stable. The fingerprint is updated
     * only after the write succeeds, so a failed write is retried on a later autosave check.
     */
    private fun persistDraftState() {
        val storePath = draftStorePath() ?: return
        try {
            val root = JsonObject()
            root.addProperty("savedAtMs", System.currentTimeMillis())
            root.addProperty("activeTab", activeTab.name)
            if (selectedCardHex == null) {
                root.add("selectedCardHex", com.google.gson.JsonNull.INSTANCE)
            } else {
                root.addProperty("selectedCardHex", selectedCardHex)
            }
            root.addProperty("creatureHidden", creatureHidden)
            if (activeSavedPersonaId == null) {
                root.add("activeSavedPersonaId", com.google.gson.JsonNull.INSTANCE)
            } else {
                root.addProperty("activeSavedPersonaId", activeSavedPersonaId)
            }
            root.addProperty("formScrollPx", formScrollPx)

            val fieldNode = JsonObject()
            fields.entries.sortedBy { it.key }.forEach { (key, widget) ->
                fieldNode.addProperty(key, widget.method_1882())
            }
            root.add("fields", fieldNode)

            Files.createDirectories(storePath.parent)
            Files.writeString(storePath, gson.toJson(root), StandardCharsets.UTF_8)
            draftLastSavedFingerprint = computeDraftFingerprint()
        } catch (_: Exception) {
            // Draft save failures are ignored.
        }
    }

    /**
     * Covers the same state persistDraftState writes, apart from savedAtMs, so any change to a
     * saved value changes the string.
     */
    private fun computeDraftFingerprint(): String {
        val keys = fields.keys.sorted()
        val sb = StringBuilder()
        sb.append("tab=").append(activeTab.name).append('|')
        sb.append("card=").append(selectedCardHex ?: "").append('|')
        sb.append("creatureHidden=").append(creatureHidden).append('|')
        sb.append("activeSaved=").append(activeSavedPersonaId ?: "").append('|')
        sb.append("formScroll=").append(formScrollPx).append('|')
        keys.forEach { key ->
            sb.append(key).append('=').append((fields[key]?.method_1882() ?: "")).append('|')
        }
        return sb.toString()
    }

    /**
     * Builds the fingerprint at most every 700 ms and writes the draft only when it differs from
     * the last saved one.
     */
    private fun autosaveDraftState() {
        // Limit save attempts to at most one every 700ms.
        val currentTime = System.currentTimeMillis()
        if (currentTime - draftLastSaveAttemptMs < 700L) return
        draftLastSaveAttemptMs = currentTime

        val fingerprint = computeDraftFingerprint()
        if (fingerprint != draftLastSavedFingerprint) {
            persistDraftState()
        }
    }

    /**
     * Null when there is no field_22724 player object or it is not a class_742.
     */
    private fun currentPlayerSkin(): class_8685? {
        val me = field_22787?.field_1724 as? class_742
        return me?.method_52814()
    }

    /**
     * Null-safe chain; a null skin or a null link gives a null id.
     */
    private fun extractSkinTextureId(skin: class_8685?): String? {
        return skin?.comp_1626()?.comp_3627()?.toString()
    }

    /**
     * Drops the oldest toasts so at most three are kept once this one is added.
     */
    private fun pushToast(text: String, tone: ToastTone) {
        while (toasts.size >= 3) {
            toasts.removeFirst()
        }
        toasts.addLast(Toast(text, tone, System.currentTimeMillis()))
    }

    private fun isValidLink(value: String): Boolean {
        if (value.isBlank()) return false
        if (!java.util.regex.Pattern.compile("^https?://\\S+$").matcher(value).matches()) return false
        return true
    }

    /**
     * Over 220 ms, the scale grows by 0.15 × easeOutBack during the first half, then shrinks by
     * 0.15 × easeOutCubic back to 1 during the second half. With no start time or reduced motion,
     * it is always 1.
     */
    private fun swatchScale(startMs: Long?, nowMs: Long, reduced: Boolean): Float {
        if (startMs == null || reduced) return 1f
        val duration = 220f
        val p = ((nowMs - startMs) / duration).coerceIn(0f, 1f)
        if (p >= 1f) return 1f
        return if (p < 0.5f) {
            val u = (p / 0.5f).coerceIn(0f, 1f)
            1f + Easing.easeOutBack(u) * 0.15f
        } else {
            val u = ((p - 0.5f) / 0.5f).coerceIn(0f, 1f)
            1f + 0.15f - Easing.easeOutCubic(u) * 0.15f
        }
    }

    /**
     * Scales about the centre. Example: a 40x20 rect at scale 1.1 becomes 44x22, moved up and left
     * by 2 and 1 px.
     */
    private fun scaledRect(rect: Rect, scale: Float): Rect {
        if (scale == 1f) return rect
        val cx = rect.x + rect.w / 2f
        val cy = rect.y + rect.h / 2f
        val width = (rect.w * scale).toInt().coerceAtLeast(1)
        val height = (rect.h * scale).toInt().coerceAtLeast(1)
        return Rect((cx - width / 2f).toInt(), (cy - height / 2f).toInt(), width, height)
    }

    /**
     * Example: "Crimson" with maxChars 6 becomes "Crimso...".
     */
    private fun trimColorName(displayName: String, maxChars: Int): String {
        if (displayName.length <= maxChars) return displayName
        return displayName.take(maxChars) + "..."
    }

    /**
     * Weights red, green and blue into a 0..1 brightness and picks white text under 0.5, black
     * otherwise. Example: "#FFFF00" gives about 0.886, so black; "#000080" gives about 0.057, so
     * white. Hex that is not six digits gets the dark fallback.
     */
    private fun contrastTextForHex(hex: String): Int {
        val clean = hex.removePrefix("#")
        if (clean.length != 6) return 0xFF2A2A10.toInt()
        return try {
            val r = clean.substring(0, 2).toInt(16)
            val g = clean.substring(2, 4).toInt(16)
            val b = clean.substring(4, 6).toInt(16)
            val lum = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0
            if (lum < 0.5) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
        } catch (_: Exception) {
            0xFF000000.toInt()
        }
    }

    /**
     * Example: a 45-character name keeps its first 40 characters and gains "...".
     */
    private fun truncateText(value: String, maxChars: Int): String {
        if (value.length <= maxChars) return value
        return value.take(maxChars) + "..."
    }

    /**
     * Drops leading characters one at a time until the rest fits, measuring each candidate.
     * Example: when "Active: Seraphina" is too wide, it may become "ve: Seraphina".
     */
    private fun fitTextFromEnd(text: String, maxWidth: Int): String {
        if (maxWidth <= 0 || text.isEmpty()) return ""
        if (this.field_22793.method_1727(text) <= maxWidth) return text
        var start = 0
        while (start < text.length) {
            val candidate = text.substring(start)
            if (this.field_22793.method_1727(candidate) <= maxWidth) {
                return candidate
            }
            start++
        }
        return text.substring(start)
    }

    /**
     * Reveals one character every 90 ms, with the first shown at once. Inactive or reduced motion
     * returns the full text and marks the state inactive, so the next activation restarts.
     * Example: an 11-character text shows 6 characters after 450 ms.
     */
    private fun resolveOneShotTypewriter(key: String, text: String, active: Boolean, reduced: Boolean): String {
        if (text.isEmpty()) {
            oneShotTypewriterStates[key]?.active = false
            return ""
        }
        if (reduced || !active) {
            oneShotTypewriterStates[key]?.active = false
            return text
        }
        val now = System.currentTimeMillis()
        val state = oneShotTypewriterStates.getOrPut(key) { OneShotTypewriterState() }
        if (!state.active) {
            state.active = true
            state.startedAtMs = now
        }
        val charMs = 90L
        val elapsed = (now - state.startedAtMs).coerceAtLeast(0L)
        val visible = ((elapsed / charMs).toInt() + 1).coerceIn(1, text.length)
        return text.substring(0, visible)
    }

    private fun buildCustomTagSummary(): String {
        // Example: slot 1 "Rank"/"Knight" and slot 3 with only "Oath" give "Rank / Knight | Oath";
        // an empty slot is left out.
        val slots = (1..3).mapNotNull { slot ->
            val key1 = "custom_tag_${slot}_entry1"
            val key2 = "custom_tag_${slot}_entry2"
            val v1 = fields[key1]?.method_1882()?.trim().orEmpty()
            val v2 = fields[key2]?.method_1882()?.trim().orEmpty()
            when {
                v1.isBlank() && v2.isBlank() -> null
                v1.isNotBlank() && v2.isNotBlank() -> "$v1 / $v2"
                else -> v1.ifBlank { v2 }
            }
        }
        return slots.joinToString(" | ")
    }

    /**
     * Blank text gives a single empty line, so callers always get at least one line.
     */
    private fun wrapStringToWidth(text: String, maxWidth: Int): List<String> {
        if (text.isBlank()) {
            return listOf("")
        }
        val lines = mutableListOf<String>()
        var remaining = text.trim()
        while (remaining.isNotEmpty()) {
            var chunk = field_22793.method_27523(remaining, maxWidth).trimEnd()
            if (chunk.isEmpty()) {
                // Always consume at least one character so the loop makes progress
                chunk = remaining.take(1)
            }
            lines += chunk
            remaining = remaining.substring(chunk.length).trimStart()
        }
        return lines
    }

    private fun fillPanel(dc: class_332, rect: Rect, fill: Int, border: Int) {
        dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, fill)
        dc.method_73198(rect.x, rect.y, rect.w, rect.h, border)
    }

    /**
     * Each pass draws one pixel further out, so the outline grows outward around the rect.
     */
    private fun drawOutline(dc: class_332, rect: Rect, color: Int, thickness: Int) {
        if (thickness <= 0) return
        for (i in 0 until thickness) {
            dc.method_73198(rect.x - i, rect.y - i, rect.w + (i * 2), rect.h + (i * 2), color)
        }
    }

    /**
     * Replaces the top byte with the clamped alpha. Example: 0xFFB8B87A with 170 becomes
     * 0xAAB8B87A.
     */
    private fun withAlpha(color: Int, alpha: Int): Int {
        val a = alpha.coerceIn(0, 255)
        return (a shl 24) or (color and 0x00FFFFFF)
    }

    // ── Data model ───────────────────────────────────────────────────────

/**
 * Labels and colours are fixed per tone so every toast of one kind looks the same; ERROR and INFO
 * share an icon and differ only by colour.
 */
    // Colors are packed ARGB ints.
    private enum class ToastTone(val icon: String, val color: Int) {
        SUCCESS("OK", 0xFF66BB55.toInt()),
        ERROR("ⓘ", 0xFFCC4444.toInt()),
        INFO("ⓘ", 0xFF9A9A70.toInt())
    }

    /**
     * The key is the text stored in the persona_year_era widget.
     */
    private enum class YearEraMode(val key: String, val label: String) {
        FIRST_AGE("FA", "FA"),
        SECOND_AGE("SA", "SA")
    }

    private data class BirthDropdownRows(
        val calendarRows: List<Pair<CalendarSystemOption, Rect>>,
        val monthRows: List<Pair<BirthMonthOption, Rect>>,
    )

    /**
     * Example: HUMAN with "Sun's Smile" gives key "HUMAN|Sun's Smile" and displayLabel "Human:
     * Sun's Smile".
     */
    private data class BirthMonthOption(
        val profile: BirthMonthProfile,
        val monthName: String,
    ) {
        val key: String = "${profile.name}|$monthName"
        val displayLabel: String = "${profile.label}: $monthName"
    }


    private data class BirthYearComputation(
        val calendarSystem: CalendarSystemOption,
        val birthYear: Int,
        val oocWeekOfBirth: String,
    )

    /**
     * The key is the lowercased label, quotes included. Example: "Dwarven Year" gives "dwarven
     * year". yearOffsetIndex picks the entry in rpCalendarYearOffsets.
     */
    private data class CalendarSystemOption(
        val label: String,
        val yearOffsetIndex: Int,
        val profile: BirthMonthProfile,
    ) {
        val key: String = label.lowercase(Locale.US)
    }

    /**
     * id picks the branch in handleApply and handleClear, and commandHint is the tooltip text. A
     * null clearLabel means no clear button is drawn.
     */
    private data class CellSpec(
        val id: String,
        val label: String,
        val commandHint: String,
        val fields: List<FieldDef>,
        val kind: CellKind,
        val applyLabel: String = "Apply",
        val showApply: Boolean = true,
        val clearLabel: String? = null,
        val slotIndex: Int? = null
    )

    /**
     * Absolute screen rects for one frame, already shifted by the scroll offset; they are rebuilt
     * on every layout pass.
     */
    private data class CellFrame(
        val spec: CellSpec,
        val rect: Rect,
        val infoRect: Rect,
        val applyRect: Rect?,
        val clearRect: Rect?,
        val fieldRects: List<Pair<String, Rect>>,
        val swatches: List<SwatchFrame> = emptyList(),
        val currentLabelY: Int? = null,
        val selectorLeftRect: Rect? = null,
        val selectorRightRect: Rect? = null
    )

    private enum class CellKind {
        STACKED_FIELDS,
        BIRTH_YEAR_ERA,
        CREATURE_VISIBILITY,
        INLINE_COLOR_PICKER,
        MONTH_SELECTOR,
        CUSTOM_TAG_SLOT
    }

    private data class ColorGridMetrics(
        val cols: Int,
        val swatchW: Int,
        val swatchH: Int,
        val rows: Int
    )

// Private nested data holders used for form, header, model control and typewriter layout state.
    private data class FieldDef(
        val key: String,
        val label: String,
        val placeholder: String,
        val maxLen: Int,
        val linkOnly: Boolean = false,
        val numericOnly: Boolean = false,
    )

    private data class HeaderPersonaLayout(
        val tabs: List<Pair<SavedPersonaSnapshot, Rect>>,
    )

    private data class HeadingFrame(
        val title: String,
        val textX: Int,
        val y: Int,
        val ruleStartX: Int,
        val ruleEndX: Int,
    )

    private data class FormLayout(
        val headings: List<HeadingFrame>,
        val cells: List<CellFrame>,
        val contentHeight: Int,
        val innerRect: Rect,
        val scrollMax: Int,
    )

    private data class ModelControlLayout(
        val trackRect: Rect,
        val leftRect: Rect,
        val pauseRect: Rect,
        val rightRect: Rect,
    )

    private data class OneShotTypewriterState(
        var startedAtMs: Long = 0L,
        var active: Boolean = false,
    )

    private data class PersonaActionLayout(
        val saveRect: Rect,
        val saveNewRect: Rect,
        val saveSkinRect: Rect,
        val deleteRect: Rect,
        val titleX: Int,
        val titleY: Int,
    )

    /**
     * contains is half-open on the right and bottom. Example: Rect(0, 0, 10, 10) contains 9.5 but
     * not 10.
     */
    private data class Rect(
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int,
    ) {
        fun contains(
            mx: Double,
            my: Double,
        ): Boolean = mx >= x && mx < x + w && my >= y && my < y + h

        // Rects with no area never intersect anything.
        fun intersects(other: Rect): Boolean {
            if (w <= 0 || h <= 0 || other.w <= 0 || other.h <= 0) return false
            return x < other.x + other.w && x + w > other.x && y < other.y + other.h && y + h > other.y
        }
    }

    private data class RpPopupLayout(
        val rect: Rect,
        val textRect: Rect,
        val footerY: Int,
    )

    /**
     * label is null on continuation lines. pageBreakBefore is used only while pages are built.
     */
    private data class RpPopupLine(
        val label: String? = null,
        val value: String = "",
        val pageBreakBefore: Boolean = false,
    )

    private data class RpPopupPaginationLayout(
        val prevHitRect: Rect,
        val nextHitRect: Rect,
        val indicatorY: Int,
    )

    /**
     * fields holds raw widget text by key, the same map that loadPersonaSnapshot writes back into
     * the widgets.
     */
    private data class SavedPersonaSnapshot(
        val id: String,
        val name: String,
        val savedAtMs: Long,
        val fields: Map<String, String>,
        val selectedCardHex: String?,
        val skinTextureId: String?,
    )

    private data class ViewLayout(
        val panel: Rect,
        val leftNav: Rect,
        val formArea: Rect,
        val rightRail: Rect,
        val viewport: Rect,
        val modelControls: Rect,
        val rpCard: Rect,
        val titleRuleY: Int,
    )

    private data class SwatchFrame(val color: NativeComposerCore.EmoteColor, val rect: Rect)

    /**
     * maxThumbTravel is the track height minus the thumb height. Click and drag code maps thumb
     * tops back to scroll pixels through scrollMax.
     */
    private data class ScrollbarMetrics(
        val track: Rect,
        val thumb: Rect,
        val maxThumbTravel: Int,
        val scrollMax: Int,
    )

    private data class SectionSpec(val title: String, val cells: List<CellSpec>)

    private data class Toast(
        val text: String,
        val tone: ToastTone,
        val startedAtMs: Long,
    )
}
