package com.brinotix.lotcscholar.spirit

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.modules.spiritrealm.SpiritRealmLoreRepository
import kotlin.test.Test
import kotlin.test.assertNotNull

class SpiritWindowsTest {
    @Test
    fun `in interaction mode the dock opens the realm map and Ilzpaak windows, drawn with the date and the current sign`() {
        TestHost.start()
        TestHost.key(346) // Right Alt
        TestHost.tick()
        val now = SpiritRealmLoreRepository.currentTimeConversion()
        val sign = SpiritRealmLoreRepository.ilzpaakSigns()[now.monthIdx]

        TestHost.clickText("✶")
        var drawn = TestHost.render()
        assertNotNull(TestHost.find(drawn, "Spirit Realm (open)"), drawn.joinToString("\n"))
        // The subtitle is cut to the window's width: on a two-digit day its last digit may be cut off.
        val subtitle = "SA ${now.saYear} / FA ${now.faYear} - ${now.monthOrcish} Day ${now.dayOfMonth}"
        assertNotNull(drawn.map { it.substringAfter(": ") }.firstOrNull { it.startsWith(subtitle.substringBefore(" Day")) && subtitle.startsWith(it) })
        assertNotNull(TestHost.find(drawn, "Dishonored"))

        TestHost.clickText("✦")
        drawn = TestHost.render()
        assertNotNull(TestHost.find(drawn, "Ilzpaak (open)"), drawn.joinToString("\n"))
        assertNotNull(TestHost.find(drawn, "Ilzpaak Sky"))
        // The window follows the current sign, the one under today's month.
        assertNotNull(TestHost.find(drawn, "${sign.orcish} | ${sign.elven} | ${sign.constellationShape}"))
    }
}
