/*
 * Starts a host and adds two drafts through the service. It then opens the Scribe window from the
 * dock in interaction mode and checks that both drafts are listed and that the clicked one's
 * content is shown.
 */
package com.brinotix.lotcscholar.scribe

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.core.LotcScholarClient
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** The Scribe window from the dock in interaction mode. */
class ScribeWindowTest {
    @Test
    fun `the Scribe window in interaction mode lists the drafts and opens the one clicked`() {
        TestHost.start()
        val drafts = LotcScholarClient.context!!.scribeDrafts
        for ((title, text) in listOf("Harbour Notice" to "All boats in by dusk.", "Chronicle of Arcas" to "In the age of stone.")) {
            // `update` receives each created draft after its title and content are set. Both
            // drafts therefore hold text before the window opens, and the second one created
            // counts as the newest.
            drafts.update(drafts.create().apply { this.title = title; content = text })
        }

        TestHost.key(346) // Right Alt: interaction mode
        TestHost.tick()
        TestHost.clickText("✎") // the Scribe dock icon
        val listed = TestHost.render()
        assertNotNull(TestHost.find(listed, "Harbour Notice"), listed.joinToString("\n"))
        assertNotNull(TestHost.find(listed, "Chronicle of Arcas"))
        assertNotNull(TestHost.find(listed, "In the age of stone.")) // the newest opens first
        assertNull(TestHost.find(listed, "All boats in by dusk."))

        TestHost.clickText("Harbour Notice")
        assertNotNull(TestHost.find(TestHost.render(), "All boats in by dusk."))
    }
}
