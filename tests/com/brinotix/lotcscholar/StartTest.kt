/*
 * Starts the mod on a fresh run folder and reads the glade:module entrypoint list from
 * fabric.mod.json on the class path. It checks that ModuleManager registered each listed class by
 * name. Then it presses F10, ticks once, renders, and counts the modules whose title shows in the
 * drawn lines.
 */
package com.brinotix.lotcscholar

import com.brinotix.lotcscholar.core.ModuleManager
import com.google.gson.JsonParser
import kotlin.test.Test
import kotlin.test.assertTrue

class StartTest {
    @Test
    fun `the mod starts with every listed module and F10 opens the hub listing them`() {
        TestHost.start()
        val json = javaClass.classLoader.getResourceAsStream("fabric.mod.json")!!.reader().use { JsonParser.parseReader(it) }
        val listed = json.asJsonObject["entrypoints"].asJsonObject["glade:module"].asJsonArray.map { it.asString }
        val registered = ModuleManager.modules.map { it.javaClass.name }
        assertTrue(registered.containsAll(listed), "not registered: ${listed - registered.toSet()}")

        TestHost.key(299) // F10
        TestHost.tick()
        val drawn = TestHost.render()
        val hubModules = ModuleManager.modules.filter { TestHost.find(drawn, it.title) != null }
        assertTrue(hubModules.size >= listed.size, "hub drew only ${hubModules.map { it.title }}:\n${drawn.joinToString("\n")}")
    }
}
