package com.brinotix.lotcscholar.spirit

import com.brinotix.lotcscholar.TestHost
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class IlzpaakSkyTest {
    @Test
    fun `Home opens the sky of the seven signs, and V with a name and a birth date casts a reading on Enter`() {
        TestHost.start()
        TestHost.key(268) // Home
        TestHost.tick()
        var drawn = TestHost.renderUntil("Current sign")
        for (orcish in listOf("Daumanlob", "Krugbroshan", "Ashblug", "Durnorksru", "Aanzrii", "Agongraz", "Burzgraz")) {
            assertTrue(drawn.any { it.endsWith(": $orcish") }, "$orcish is not in the sky:\n" + drawn.joinToString("\n"))
        }
        val sa = Regex("SA (\\d+) / FA").find(TestHost.find(drawn, "SA ")!!)!!.groupValues[1].toInt()

        // The birth date: Right steps the month to Durnorksru, Down takes the day to 1, Page Down the year back one.
        repeat(7) {
            if (TestHost.find(drawn, "Durnorksru | The Grand Harvest") == null) {
                TestHost.key(262)
                drawn = TestHost.render()
            }
        }
        repeat(24) { TestHost.key(264) }
        TestHost.key(267)
        TestHost.key(86) // V: the divination panel, its name field focused
        TestHost.renderUntil("Kub Name")
        TestHost.key(65, 2) // Ctrl+A
        TestHost.type("Gro")
        TestHost.key(86) // V, then its "v": typed into the name, the panel stays open
        TestHost.type("v")
        TestHost.key(257) // Enter
        drawn = TestHost.render()
        assertTrue(drawn.any { it.endsWith(": Grov") }, drawn.joinToString("\n"))
        assertNotNull(TestHost.find(drawn, "Result: Durnorksru (Arwa)"), drawn.joinToString("\n"))
        assertNotNull(TestHost.find(drawn, "Born on the 1st of The Grand Harvest, SA ${sa - 1} (FA ${sa - 1 + 1796})"))
        assertEquals("Chart cast 1 year(s) ago - current SA $sa", TestHost.find(drawn, "Chart cast")!!.substringAfter(": "))
        assertNotNull(TestHost.find(drawn, "Durnorksru, the child"))
    }
}
