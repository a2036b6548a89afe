package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Field
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.ArrayDeque
import java.util.Locale
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_437
import net.minecraft.class_8685
import net.minecraft.class_8765

class PersonaScreen(
    private val parent: class_437?,
    private val context: ClientContext
) : LegacyScreen(class_2561.method_43470("Character Creator")) {
    private enum class BirthMonthProfile(val label: String) {
        UNIVERSAL("Universal"),
        HUMAN("Human"),
        ELVEN("Elven"),
        DWARVEN("Dwarven"),
        NORLANDIC("Norlandic"),
        ORC("Orc")
    }

    private enum class PersonaTab(val label: String) {
        PERSONA("Persona"),
        PROFILE("Profile"),
        CUSTOM_TAGS("Custom Tags")
    }

    private var activeTab: PersonaTab = PersonaTab.PERSONA
    private var tabSwitchedAtMs = 0L
    private var formScrollPx: Int = 0
    private var draggingFormScrollbar: Boolean = false
    private var formScrollbarGrabOffsetY: Int = 0

    private var rpPopupOpen: Boolean = false
    private var rpPopupPageIndex: Int = 0

    private var deleteConfirmOpen: Boolean = false
    private var deleteConfirmPersonaId: String? = null

    /**
     * Insertion-ordered, so iteration follows the order in which fields are registered.
     */
    private val fields: MutableMap<String, class_342> = linkedMapOf()
    private val tabSections: MutableMap<PersonaTab, List<SectionSpec>> = linkedMapOf()
    private val lastDispatched: MutableMap<String, String> = linkedMapOf()
    private val toasts: ArrayDeque<Toast> = ArrayDeque()
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    private val savedPersonas: MutableList<SavedPersonaSnapshot> = mutableListOf()
    private val savedSkinCache: MutableMap<String, class_8685> = mutableMapOf()
    private var selectedCardHex: String? = null
    private var creatureHidden: Boolean = false

    private val swatchPopStartedAt: MutableMap<String, Long> = mutableMapOf()
    private var activeSavedPersonaId: String? = null
    private var draftLastSavedFingerprint: String = ""
    private var draftLastSaveAttemptMs: Long = 0L

    private var infoHoverCellId: String? = null
    private var infoHoverStartedAt = 0L

    private val tabHoverStartedAt: MutableMap<PersonaTab, Long> = mutableMapOf()
    private val oneShotTypewriterStates: MutableMap<String, OneShotTypewriterState> = mutableMapOf()

    private var modelYaw = 0f
    private var lastModelTickMs = System.currentTimeMillis()
    private var modelPitch = -8f
    private var mouseTrackingEnabled = true

    private var spinDirection: Int = 0
    private var spinPaused: Boolean = false

    private var skinWidget: class_8765? = null
    private var skinWidgetPitchField: Field? = null
    private var skinWidgetYawField: Field? = null

    private var birthCalendarDropdownOpen: Boolean = false
    private var birthMonthDropdownOpen: Boolean = false
    private val rpReferenceDate: LocalDate = LocalDate.of(2019, 1, 30)
    private val rpReferenceAoMYear: Int = 1700
    /**
     * Locale.US keeps month abbreviations in English whatever the default locale is.
     */
    private val rpOocFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US)
    private val rpScrollTexture: class_2960 = class_2960.method_60655("glade_nativecomposer", "textures/gui/persona_scroll.png")
    private val rpScrollTextureWidth: Int = 256
    private val rpScrollTextureHeight: Int = 256
    private val rpPopupPrevTexture: class_2960 = class_2960.method_60655("glade_nativecomposer", "textures/gui/page_backward.png")
    private val rpPopupPrevHoverTexture: class_2960 = class_2960.method_60655("glade_nativecomposer", "textures/gui/page_backward_highlighted.png")
    private val rpPopupPrevDisabledTexture: class_2960 = class_2960.method_60655("glade_nativecomposer", "textures/gui/page_backward_disabled.png")
    private val rpPopupNextTexture: class_2960 = class_2960.method_60655("glade_nativecomposer", "textures/gui/page_forward.png")
    private val rpPopupNextHoverTexture: class_2960 = class_2960.method_60655("glade_nativecomposer", "textures/gui/page_forward_highlighted.png")
    private val rpPopupNextDisabledTexture: class_2960 = class_2960.method_60655("glade_nativecomposer", "textures/gui/page_forward_disabled.png")
    private val rpPopupTextInsetLeft: Int = 34
    private val rpPopupTextInsetRight: Int = 86
    private val rpPopupTextInsetTop: Int = 24
    private val rpPopupTextBottomPadding: Int = 40
    private val rpPopupFooterBottomPadding: Int = 22
    private val rpPopupNavTextureW: Int = 23
    private val rpPopupNavTextureH: Int = 13
    private val rpPopupNavHitW: Int = 23
    private val rpPopupNavHitH: Int = 13
    private val rpPopupNavHitGap: Int = 14
    private val rpOperations = intArrayOf(1700, 500, 253, -96, -167, -155, -174, 230, -96, -280, 1700, 273)
    /**
     * Each option pairs a calendar name with an integer and the month profile whose names it
     * offers.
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
     * Seven month names per profile, grouped by profile in enum order. The UNIVERSAL and ELVEN
     * lists are identical.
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
     * Order matters: the loaded draft must exist before the birth month and era selections are
     * checked, and the fingerprint is taken after those checks so the loaded state becomes the
     * baseline for later autosave comparisons.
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

    override fun method_25394(dc: class_332, mx: Int, my: Int, delta: Float) {
        // Layout is recomputed and fields repositioned every frame, so widgets follow resizes and
        // scrolling before anything is drawn or saved.
        val ui = computeViewLayout()
        val formLayout = computeFormLayout(ui)
        syncFieldLayout(formLayout)
        autosaveDraftState()
        drawChrome(dc, ui)
        renderHeaderPersonaControls(dc, ui, mx.toDouble(), my.toDouble())
        renderLeftNav(dc, mx, my, ui)
        renderFormArea(dc, mx, my, ui, formLayout)
        // Field widgets are not drawn under the RP popup, so they cannot show through it.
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
        // The delete confirmation is drawn after the RP popup so it sits on top of it.
        if (deleteConfirmOpen) {
            renderDeletePersonaConfirm(dc, ui, mx.toDouble(), my.toDouble())
        }
        // The opening fade is skipped entirely when reduced motion is enabled.
        if (!context.config.current.ui.reducedMotion) {
            drawOpenFadeWash(dc)
        }
    }

    /**
     * Non-left buttons go straight to super, so they reach it even while a modal is open. For left
     * clicks the checks below run in priority order and the first match consumes the click.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button)
        val ui = computeViewLayout()
        val formLayout = computeFormLayout(ui)

        // The delete confirmation takes every left click while open, ahead of the RP popup and the
        // form, just as it is drawn above them.
        if (deleteConfirmOpen) {
            return handleDeletePersonaConfirmClick(mouseX, mouseY, ui)
        }

        // While the RP popup is open, clicks never reach tabs, header controls or form fields
        // behind it.
        if (rpPopupOpen) {
            return handleRpPopupClick(mouseX, mouseY, ui)
        }

        val clickedTab = tabRectAt(mouseX, mouseY, ui)
        if (clickedTab != null) {
            // Clicking the tab that is already active is still consumed, but keeps scroll position
            // and field focus.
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

        if (ui.rpCard.contains(mouseX, mouseY)) {
            rpPopupOpen = true
            rpPopupPageIndex = 0
            return true
        }

        val metrics = computeScrollbarMetrics(formLayout)
        if (metrics != null) {
            if (metrics.track.contains(mouseX, mouseY)) {
                if (metrics.thumb.contains(mouseX, mouseY)) {
                    draggingFormScrollbar = true
                    // The grab offset stays within the thumb so dragging keeps the cursor at the
                    // same point on it.
                    formScrollbarGrabOffsetY = (mouseY.toInt() - metrics.thumb.y).coerceIn(0, metrics.thumb.h)
                } else {
                    // Clicking the track jumps the thumb so it is centred on the cursor, then starts dragging
                    val centeredThumbTop = (mouseY.toInt() - metrics.track.y - (metrics.thumb.h / 2))
                        .coerceIn(0, metrics.maxThumbTravel)
                    // Maps the thumb top onto the scroll range. With a track at y=40, thumb height
                    // 20, travel 100, scrollMax 300 and a click at y=100, the top is 50 and the
                    // scroll becomes 150. Zero travel is special-cased to avoid dividing by zero.
                    formScrollPx = if (metrics.maxThumbTravel == 0) 0
                        else (centeredThumbTop * metrics.scrollMax / metrics.maxThumbTravel).coerceIn(0, metrics.scrollMax)
                    draggingFormScrollbar = true
                    // Dragging continues with the cursor on the thumb's centre, matching the jump
                    // just made.
                    formScrollbarGrabOffsetY = metrics.thumb.h / 2
                }
                return true
            }
        }

        if (ui.formArea.contains(mouseX, mouseY)) {
            if (handleFormClick(mouseX, mouseY, formLayout)) return true
            // A form click that hits nothing only closes open birth dropdowns. With none open it
            // falls through to super.
            if (birthCalendarDropdownOpen || birthMonthDropdownOpen) {
                birthCalendarDropdownOpen = false
                birthMonthDropdownOpen = false
                return true
            }
        } else {
            // Outside the form, a click first only closes any open birth dropdown, then goes no
            // further.
            if (birthCalendarDropdownOpen || birthMonthDropdownOpen) {
                birthCalendarDropdownOpen = false
                birthMonthDropdownOpen = false
                return true
            }
        }

        return super.mouseClicked(mouseX, mouseY, button)
    }

}
