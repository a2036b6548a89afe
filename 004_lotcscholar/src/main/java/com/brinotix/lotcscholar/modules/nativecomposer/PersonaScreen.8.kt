package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import net.minecraft.class_2561
import net.minecraft.class_342

/**
 * Form screen whose apply and clear handlers each send one persona or profile chat command for a
 * cell, then update the local field state and show a toast.
 */
class PersonaScreen : LegacyScreen(class_2561.method_43470("LOTC Scholar Persona")) {

    private lateinit var fields: MutableMap<String, class_342>
    private lateinit var tabSections: Map<PersonaTab, List<SectionSpec>>
    private lateinit var lastDispatched: MutableMap<String, String>
    private var creatureHidden = false
    private var birthCalendarDropdownOpen = false
    private var birthMonthDropdownOpen = false

    // ── Handlers ─────────────────────────────────────────────────────────

    private fun handleApply(spec: CellSpec) {
        when (spec.id) {
            "persona_name" -> {
                val v = fieldValue("persona_name")
                if (v.isBlank()) return pushToast("Persona name is required.", ToastTone.ERROR)
                // With no client the command is skipped, but the field is still recorded as
                // dispatched and the success toast still shows. The same holds for every branch
                // below.
                this.field_22787?.let { NativeComposerCore.sendChannelCommand(it, "/persona name $v") }
                rememberDispatched(spec)
                pushToast("Persona name saved.", ToastTone.SUCCESS)
            }
            "persona_age" -> {
                val v = fieldValue("persona_age")
                if (v.isBlank()) return pushToast("Age is required.", ToastTone.ERROR)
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
                // The command depends on the state before the flip, so only toggles made from this
                // screen are tracked. No dispatched value is recorded for this cell.
                val command = if (creatureHidden) "/cex listca" else "/cex hidecreature"
                this.field_22787?.let { NativeComposerCore.sendChannelCommand(it, command) }
                creatureHidden = !creatureHidden
                pushToast(if (creatureHidden) "Creature hidden." else "Creature shown.", ToastTone.SUCCESS)
            }
            "custom_slot_1", "custom_slot_2", "custom_slot_3" -> {
                // A slot cell without an index returns silently, with no toast.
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
     * Each clear empties the widget and sets its dispatched value to "", so field and record
     * match. Unknown ids fall through and do nothing.
     */
    private fun handleClear(spec: CellSpec) {
        when (spec.id) {
            "persona_year" -> {
                this.field_22787?.let { NativeComposerCore.sendChannelCommand(it, "/persona clearage") }
                fields["persona_year"]?.method_1852("")
                lastDispatched["persona_year"] = ""
                // Clearing the year also resets the era to FIRST_AGE and records its key, so the
                // stored era matches the widget.
                setYearEraMode(YearEraMode.FIRST_AGE, showToast = false)
                lastDispatched["persona_year_era"] = YearEraMode.FIRST_AGE.key
                pushToast("Birth year cleared.", ToastTone.SUCCESS)
            }
            "persona_birth_month" -> {
                // Clearing the birth month sends no command. It only resets the local month and
                // calendar fields.
                fields["persona_birth_month"]?.method_1852("")
                lastDispatched["persona_birth_month"] = ""
                fields["persona_calendar_system"]?.method_1852("")
                lastDispatched["persona_calendar_system"] = ""
                birthCalendarDropdownOpen = false
                birthMonthDropdownOpen = false
                // Runs after both dropdowns are closed and both fields are emptied, so the default
                // selection is rebuilt from empty state.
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
        // associateBy keeps the last definition for each key, so a key shared across tabs or
        // sections gets one widget.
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
            if (def.linkOnly) {
                // Rejects every character at or below the space, including newlines and tabs, so a
                // link cannot contain whitespace.
                w.method_1890 { it.length <= def.maxLen && it.all { ch -> ch > ' ' && ch != '\n' } }
            } else if (def.numericOnly) {
                // '-' is accepted anywhere, so "1-2" passes this filter. The toIntOrNull checks in
                // handleApply reject it on apply.
                w.method_1890 { it.length <= def.maxLen && it.all { ch -> ch.isDigit() || ch == '-' } }
            }
            method_37063(w)
            fields[def.key] = w
            // putIfAbsent keeps any value already recorded for this key when widgets are rebuilt.
            lastDispatched.putIfAbsent(def.key, "")
        }
    }

    // ── Data model ───────────────────────────────────────────────────────

    private enum class ToastTone(val icon: String, val color: Int) {
        /**
         * These are ARGB values with full alpha. toInt() is needed because the literal exceeds
         * Int.MAX_VALUE. For example, 0xFF66BB55 is 4284922709, which becomes -10044587.
         */
        SUCCESS("OK", 0xFF66BB55.toInt()),
        ERROR("ⓘ", 0xFFCC4444.toInt()),
        INFO("ⓘ", 0xFF9A9A70.toInt())
    }

    /**
     * The key is the value stored under "persona_year_era" in lastDispatched.
     */
    private enum class YearEraMode(val key: String, val label: String) {
        FIRST_AGE("FA", "FA"),
        SECOND_AGE("SA", "SA")
    }
}
