package com.brinotix.lotcscholar.modules.spiritrealm

import com.brinotix.lotcscholar.services.SpiritRealmConstellation
import com.brinotix.lotcscholar.services.SpiritRealmPayload
import com.brinotix.lotcscholar.services.SpiritRealmStar
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import java.util.Locale
import kotlin.jvm.internal.Ref
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_3675
import net.minecraft.class_437
import org.lwjgl.glfw.GLFW

class SpiritRealmScreen(private val parent: class_437?) : LegacyScreen(class_2561.method_43470("Spirit Realm")) {
    private enum class DisplayMode { REALM_MAP, ILZPAAK_SKYVIEW }

    private data class ConstellationCluster(
        val constellation: SpiritRealmConstellation,
        val stars: List<SpiritRealmStar>,
        val bucketTier: String,
        val realmKey: String,
        var radius: Float,
        val phase: Float,
        var cx: Float = 0f,
        var cy: Float = 0f
    )

    private data class MapRawBounds(
        val minX: Float,
        val maxX: Float,
        val minY: Float,
        val maxY: Float
    )

    private data class DriftStar(
        var x: Float,
        var y: Float,
        val vx: Float,
        val vy: Float,
        val twinkle: Float,
        val warmBias: Float,
        val size: Int
    )

    private var stars: List<StarPoint> = emptyList()

    private var highlightedIlzpaak = 0
    private val ilzpaakSigns: List<IlzpaakSignProfile> = SpiritRealmLoreRepository.signs()
    private var selectedSkyNode: SkyNodeHitbox? = null

    private var divinationMonthIdx = 0
    private var divinationCalendar: String = "SA"
    private var divinationYear: Int? = null
    private var divinationDay = 1
    private var divinationSand: IlzpaakSandPath =
        SpiritRealmLoreRepository.guessSandPath(SpiritRealmLoreRepository.conversionFromClock(null))
    private var divinationResult: IlzpaakDivinationResult? = null
    private lateinit var divinationNameField: class_342

    private fun enrichSkyLoreStar(
        star: SpiritRealmStar,
        tierLabel: String,
        registryName: String
    ): SpiritRealmStar {
        // Empty parts are skipped, giving for example "Greater Ancestral - Ancestral Realm -
        // storms".
        val domainBits = buildString {
            append(tierLabel)
            if (registryName.isNotBlank()) append(" - ").append(registryName)
            if (star.domain.isNotBlank()) append(" - ").append(star.domain)
        }
        val blurb = if (star.description.isBlank()) {
            "$tierLabel spirit tied to $registryName."
        } else {
            star.description
        }
        return star.copy(
            domain = domainBits,
            description = blurb
        )
    }

    private fun pickElementalConstellationId(monthIdx: Int): String {
        // Remainder 6, and any negative remainder from a negative index, fall to the else branch,
        // so akathro covers those as well as 1.
        return when (monthIdx % 7) {
            0 -> "elemental_realm_neizdark"
            1 -> "elemental_realm_akathro"
            2 -> "elemental_realm_skathach"
            3 -> "elemental_realm_bregthar"
            4 -> "elemental_realm_kulthark"
            5 -> "elemental_realm_fiarza"
            else -> "elemental_realm_akathro"
        }
    }

    /**
     * "Dark Shaman!" becomes "dark_shaman". An input with no letters or digits, such as "!!!",
     * trims to blank and becomes "unknown".
     */
    private fun normalizedIdToken(value: String): String {
        return value.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), "_")
            .trim('_')
            .ifBlank { "unknown" }
    }

    private fun cycleMonth(direction: Int) {
        if (ilzpaakSigns.isEmpty()) return
        val next = divinationMonthIdx + direction
        // Wraps in both directions, so negative steps stay in range
        divinationMonthIdx = ((next % ilzpaakSigns.size) + ilzpaakSigns.size) % ilzpaakSigns.size
        // The highlight follows the month, and any selected sky node is cleared.
        highlightedIlzpaak = divinationMonthIdx
        selectedSkyNode = null
    }

    private fun syncDivinationDefaults(payload: SpiritRealmPayload?) {
        // A null payload passes a null clock, the same input used for the initial sand path.
        val conversion = SpiritRealmLoreRepository.conversionFromClock(payload?.clock)
        divinationMonthIdx = conversion.monthIdx
        highlightedIlzpaak = conversion.monthIdx
        divinationYear = conversion.saYear
        divinationDay = conversion.dayOfMonth
        divinationSand = SpiritRealmLoreRepository.guessSandPath(conversion)
    }

    private fun castDivination() {
        // Falls back to a placeholder name until the name field has been created
        val name = if (::divinationNameField.isInitialized) divinationNameField.method_1882() else "Unknown Kub"
        divinationResult = SpiritRealmLoreRepository.divine(
            name,
            divinationCalendar,
            divinationYear,
            divinationMonthIdx,
            divinationDay,
            divinationSand
        )
    }

    private fun isShiftDown(): Boolean {
        // With no client, no shift key is reported as held.
        val client = field_22787 ?: return false
        return class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_LEFT_SHIFT) ||
            class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_RIGHT_SHIFT)
    }

    override fun method_25419() {
        field_22787?.method_1507(parent)
    }

    override fun method_25421(): Boolean = false

    private fun drawDivinationLine(
        graphics: class_332,
        x: Int,
        y: Ref.IntRef,
        maxY: Int,
        text: String,
        color: Int
    ) {
        // Lines within 16 px of maxY are dropped. Each drawn line advances the shared y by 10, so
        // later calls keep stacking below it.
        if (y.element > maxY - 16) return
        graphics.method_27535(field_22793, class_2561.method_43470(text), x + 8, y.element, color)
        y.element += 10
    }

    private fun nextGreaterAncestral(
        greaterAncestrals: List<SpiritRealmStar>,
        greaterAncestralCursor: Ref.IntRef
    ): SpiritRealmStar {
        // The cursor only grows and is reduced modulo the list size, so picks cycle through the
        // list in order. An empty list makes the modulo throw ArithmeticException, so callers must
        // pass a non-empty list.
        val star = greaterAncestrals[greaterAncestralCursor.element % greaterAncestrals.size]
        greaterAncestralCursor.element++
        return enrichSkyLoreStar(star, "Greater Ancestral", "Ancestral Realm")
    }

    private fun nextLesserAncestral(
        lesserAncestrals: List<SpiritRealmStar>,
        lesserAncestralCursor: Ref.IntRef
    ): SpiritRealmStar {
        val star = lesserAncestrals[lesserAncestralCursor.element % lesserAncestrals.size]
        lesserAncestralCursor.element++
        return enrichSkyLoreStar(star, "Lesser Ancestral", "Ancestral Realm")
    }

    private fun nextImmortalFallback(
        fallbackImmortalLessers: List<SpiritRealmStar>,
        immortalFallbackCursor: Ref.IntRef
    ): SpiritRealmStar {
        // The same modulo cycling applies here, but unlike the ancestral pickers the star is
        // returned without enrichment.
        val star = fallbackImmortalLessers[immortalFallbackCursor.element % fallbackImmortalLessers.size]
        immortalFallbackCursor.element++
        return star
    }
}
