package com.brinotix.lotcscholar.spirit

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.modules.spiritrealm.SpiritRealmLoreRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class RealmMapTest {
    @Test
    fun `End opens the realm map with the date, the current sign and the constellations, and a click on a star shows its info`() {
        TestHost.start()
        TestHost.key(269) // End
        TestHost.tick()
        val now = SpiritRealmLoreRepository.currentTimeConversion()
        val sign = SpiritRealmLoreRepository.ilzpaakSigns()[now.monthIdx]
        val drawn = TestHost.renderUntil("Current sign")
        assertEquals("16,17: SA ${now.saYear} / FA ${now.faYear} - ${now.monthOrcish} Day ${now.dayOfMonth}", TestHost.find(drawn, "SA "))
        assertEquals("16,29: Current sign: ${sign.elven} - ${sign.spirit}", TestHost.find(drawn, "Current sign"))
        assertNotNull(TestHost.find(drawn, "Spirit index: 21 stars"), drawn.joinToString("\n"))
        // The first constellation is selected: its first star, its star list (three rows and the rest counted).
        assertNotNull(TestHost.find(drawn, "Krug  [greater]"))
        assertNotNull(TestHost.find(drawn, "Constellation Stars (6)"))
        assertNotNull(TestHost.find(drawn, "+3 more"))

        // The stars rise into place over 1.2 s; Arwa then stands at 608,195 of the 960x540 window.
        Thread.sleep(1300)
        TestHost.render()
        TestHost.click(608, 195)
        val info = TestHost.renderUntil("Arwa - Harvest")
        assertNotNull(TestHost.find(info, "Arwa  [greater]"), info.joinToString("\n"))
        assertNotNull(TestHost.find(info, "Arwa - Harvest"))
        assertNotNull(TestHost.find(info, "Constellation Stars (1)"))
    }
}
