package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import net.minecraft.class_2561
import net.minecraft.class_342

class PersonaScreen : LegacyScreen(class_2561.method_43470("Lord of the Craft Scholar - Native Persona")) {
  private val fields = mutableMapOf<String, class_342>()
  private val lastDispatched = mutableMapOf<String, String>()
  private var creatureHidden: Boolean = false
  private var birthCalendarDropdownOpen: Boolean = false
  private var birthMonthDropdownOpen: Boolean = false
  private val calendarSystemOptions = calendarSystemOptions()
  private val birthMonthOptions = birthMonthOptions()

  private enum class BirthMonthProfile(val label: String) {
    UNIVERSAL("Universal"),
    HUMAN("Human"),
    ELVEN("Elven"),
    DWARVEN("Dwarven"),
    NORLANDIC("Norlandic"),
    ORC("Orc"),
  }

  private enum class CellKind {
    STACKED_FIELDS,
    BIRTH_YEAR_ERA,
    CREATURE_VISIBILITY,
    INLINE_COLOR_PICKER,
    MONTH_SELECTOR,
    CUSTOM_TAG_SLOT,
  }

  private enum class PersonaTab(val label: String) {
    PERSONA("Persona"),
    PROFILE("Profile"),
    CUSTOM_TAGS("Custom Tags"),
  }

  private enum class ToastTone(val icon: String, val color: Int) {
    SUCCESS("OK", 0xFF66BB55.toInt()),
    ERROR("\u24D8", 0xFFCC4444.toInt()),
    INFO("\u24D8", 0xFF9A9A70.toInt()),
  }

  private enum class YearEraMode(val key: String, val label: String) {
    FIRST_AGE("FA", "FA"),
    SECOND_AGE("SA", "SA"),
  }

  private fun cellHeight(spec: CellSpec, contentWidth: Int): Int {
    return when (spec.kind) {
      CellKind.STACKED_FIELDS -> {
        val one = spec.fields.size <= 1
        if (one) if (spec.id == "persona_bio") if (spec.showApply) 96 else 78 else if (spec.showApply) 66 else 48
        else 88
      }
      CellKind.BIRTH_YEAR_ERA -> 78
      CellKind.CUSTOM_TAG_SLOT -> 108
      // For example, 2 rows of 20-high swatches gives 48 + 40 + 32 = 120.
      CellKind.INLINE_COLOR_PICKER -> {
        val colorGrid = colorGridMetrics(contentWidth)
        48 + colorGrid.rows * colorGrid.swatchH + 32
      }
      // Each open dropdown adds 16 per option plus 2, pushing later cells down.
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
   * For example, contentWidth 400 gives usableW 384, 384 / 48 = 8 capped to 6 columns, each 64
   * wide. Rows stay at least 1 even with no colors.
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
   * Fields must lie wholly inside innerRect to be shown, so a field cut off by scrolling is hidden
   * rather than drawn over the frame.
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
    // Fields that no cell placed this pass belong to other tabs; hiding and unfocusing them stops
    // a hidden box from taking typed keys.
    for ((key, w) in fields) {
      if (key !in positioned) {
        w.field_22764 = false
        w.method_25365(false)
      }
    }
  }

  /**
   * This also clears the screen's focused element, not just the text boxes.
   */
  private fun clearFieldFocus() {
    fields.values.forEach { it.method_25365(false) }
    if (method_25399() != null) method_25395(null)
  }
  /**
   * Tabs stack 26 high with a 4 gap from 8 below the nav top, so the second tab starts 38 lower.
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

  private fun applyLabelFor(spec: CellSpec): String {
    // The toggle label names the action, the opposite of the current state.
    if (spec.id == "profile_creature_visibility") {
      return if (creatureHidden) "Show" else "Hide"
    }
    return spec.applyLabel
  }

  private fun clearLabelFor(spec: CellSpec): String = spec.clearLabel

  private fun fieldValue(key: String): String = fields[key]?.method_1882()?.trim() ?: ""

  private fun rememberDispatched(spec: CellSpec) {
    spec.fields.forEach { def -> lastDispatched[def.key] = fieldValue(def.key) }
  }

  /**
   * A key that was never dispatched counts as dispatched "", so an empty field is not flagged
   * unsaved. A cell with no fields is never unsaved.
   */
  private fun isUnsaved(spec: CellSpec): Boolean {
    if (spec.fields.isEmpty()) return false
    return spec.fields.any { def -> fieldValue(def.key) != (lastDispatched[def.key] ?: "") }
  }

  /**
   * putIfAbsent records the normalized values as the baseline only once, so opening the screen
   * shows no unsaved change while a real dispatched value is kept.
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
   * Any value other than FA or SA, ignoring case, becomes FA. Valid values are left in their typed
   * case.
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
   * Anything that is not SA reads as FA.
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

  private fun selectedCalendarSystem(): CalendarSystemOption {
    val raw = fieldValue("persona_calendar_system")
    return calendarSystemOptions.firstOrNull {
      it.key.equals(raw, ignoreCase = true) || it.label.equals(raw, ignoreCase = true)
    } ?: calendarSystemOptions.first()
  }

  /**
   * Months are filtered by profile, so the month is resolved again for the new calendar, falling
   * back to its first month. lastDispatched is not touched, so the change shows as unsaved.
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

  private fun monthOptionsForCalendar(system: CalendarSystemOption): List<BirthMonthOption> =
    birthMonthOptions.filter { it.profile == system.profile }

  private fun selectedBirthMonthOption(system: CalendarSystemOption = selectedCalendarSystem()): BirthMonthOption? {
    val raw = fieldValue("persona_birth_month")
    return parseBirthMonthOption(raw, system) ?: monthOptionsForCalendar(system).firstOrNull()
  }

  private fun setBirthMonth(option: BirthMonthOption) {
    fields["persona_birth_month"]?.method_1852(option.key)
    pushToast("Birth month: " + option.monthName + ".", ToastTone.INFO)
  }

}
