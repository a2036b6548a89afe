/*
 * Drives the persona creator end to end and checks each step against the personas JSON file in the
 * run's config folder, which `personas` reads. The first half types a name and year, saves,
 * updates, duplicates and deletes snapshots. The second half stops the host and starts it again on
 * the same directory. It then checks that the saved snapshot's head is drawn and that a click on
 * it loads the fields back. Both halves share one temporary directory, so the file written before
 * the restart is the one the second `openCreator` finds.
 */
package com.brinotix.lotcscholar.persona

import com.brinotix.lotcscholar.TestHost
import com.google.gson.JsonParser
import standin.Host
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** Persona snapshots: saved as JSON in the config folder, shown as heads after a restart, loaded by a click, deleted. */
class PersonaSnapshotTest {
    /**
     * Starts the host on dir, joins localhost and opens the Personas tab. It runs a second time
     * after `Host.stop` on the same dir, which is how the restart is made.
     */
    private fun openCreator(dir: Path) {
        TestHost.start(dir)
        Host.join("localhost")
        TestHost.key(293) // F4
        TestHost.tick()
        TestHost.clickText("Personas")
        TestHost.render()
    }

    /**
     * Parses the file afresh on every call, so each assertion sees what was last written to disk.
     * If the file or its personas array is absent, the call fails.
     */
    private fun personas(dir: Path) = JsonParser.parseString(
        Files.readString(dir.resolve("config/glade-nativecomposer-personas.json"))
    ).asJsonObject.getAsJsonArray("personas").map { it.asJsonObject }

    @Test
    fun `Save Persona stores the fields, a restart shows its saved head and a click loads it, Delete removes it`() {
        val dir = Files.createTempDirectory("lotcscholar-persona")
        openCreator(dir)
        TestHost.clickExact("Name")
        TestHost.type("Aldric")
        // The year field is found by its current text, 1487, and replaced with 1690. That value is
        // later checked as the stored persona_year.
        TestHost.clickExact("1487")
        TestHost.type("1690")
        TestHost.clickExact("Save Persona")
        // Save Persona again updates the active snapshot; Save New adds another.
        TestHost.clickExact("Aldric")
        TestHost.key(269) // End
        TestHost.type(" Vane")
        TestHost.clickExact("Save Persona")
        assertEquals(listOf("Aldric Vane"), personas(dir).map { it["name"].asString })
        // After Save New there are two snapshots. Deleting the active one must leave exactly one,
        // and that one must still hold the year 1690.
        TestHost.clickExact("Save New")
        assertEquals(2, personas(dir).size)
        TestHost.clickExact("Delete Persona")
        TestHost.clickExact("Yes")
        val saved = personas(dir).single()
        assertEquals("1690", saved.getAsJsonObject("fields")["persona_year"].asString)
        // The head is drawn from the saved skin texture after a restart, when no skin is cached.
        Files.writeString(
            dir.resolve("config/glade-nativecomposer-personas.json"),
            Files.readString(dir.resolve("config/glade-nativecomposer-personas.json"))
                .replace(saved["skinTextureId"].asString, "lotcscholar:textures/skins/aldric.png"),
        )
        TestHost.key(256) // Esc
        Host.stop()

        openCreator(dir)
        val head = assertNotNull(TestHost.find(TestHost.render(), "<lotcscholar:textures/skins/aldric.png>"))
        TestHost.clickExact("Aldric Vane")
        TestHost.key(65, 2) // Ctrl+A
        TestHost.type("Someone Else")
        // Each drawn line starts with an "x,y:" position. The head's position is parsed from it
        // and the click lands three pixels inside.
        val (x, y) = head.substringBefore(":").split(",").map { it.toInt() }
        TestHost.click(x + 3, y + 3)
        val drawn = TestHost.render()
        assertNotNull(TestHost.find(drawn, "Loaded Aldric Vane."))
        // Loading must overwrite the name typed just before, so "Someone Else" may no longer be
        // drawn anywhere.
        assertNull(TestHost.find(drawn, "Someone Else"))
        assertNotNull(drawn.firstOrNull { it.endsWith(": Aldric Vane") }, drawn.joinToString("\n"))

        TestHost.clickExact("Delete Persona")
        TestHost.clickExact("Yes")
        assertEquals(emptyList(), personas(dir))
        val after = TestHost.render()
        assertNull(TestHost.find(after, "<lotcscholar:textures/skins/aldric.png>"))
        assertNotNull(TestHost.find(after, "Deleted Aldric Vane."))
    }
}
