/*
 * Builds and shows ReaderScreen, either when the reader keybind fires during ticks or when
 * openScreen or openEntry is called. register must run before any screen is built, since ctx is
 * lateinit and supplies the reading history. Ticks do nothing until registerKeybinds has stored
 * the key. Unless an entry is given, the screen opens on ctx.readerHistory.lastRead().
 */
package com.brinotix.lotcscholar.modules.reader

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.GladeModuleProvider
import com.brinotix.lotcscholar.core.HasKeybinds
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.ModuleCategory
import com.brinotix.lotcscholar.core.TickableModule
import com.brinotix.lotcscholar.services.ReadableEntry

import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_437

class ReaderModule : GladeModuleProvider, TickableModule, HasScreen, HasKeybinds {
    override val id = "reader"
    override val title = "Reader"
    override val category = ModuleCategory.ARCHIVE

    /**
     * Set only in register; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var ctx: ClientContext
    /**
     * Null until registerKeybinds runs, so handleTick returns at once before that.
     */
    private var readerKey: class_304? = null

    override fun register(context: ClientContext) {
        this.ctx = context
    }

    override fun registerKeybinds(context: ClientContext) {
        readerKey = context.keybinds.register("key.lotcscholar.reader", -1)
    }

    override fun handleTick(client: class_310) {
        val key = readerKey ?: return
        // Loops while method_1436 returns true. If client.field_1755 already holds a ReaderScreen,
        // that pass is skipped, so a second reader is never opened on top of the first.
        while (key.method_1436()) {
            val cur = client.field_1755
            if (cur is ReaderScreen) {
                continue
            }

            // The screen previously in field_1755 becomes the new reader's parent.
            client.method_1507(openReaderScreen(cur))
        }
    }

    override fun onEnable() {
        super<GladeModuleProvider>.onEnable()
    }

    override fun onDisable() {
        super<GladeModuleProvider>.onDisable()
    }

    override fun openScreen(parent: class_437?) {
        class_310.method_1551().method_1507(openReaderScreen(parent))
    }

    fun openEntry(parent: class_437?, entry: ReadableEntry) {
        val client = class_310.method_1551()
        // Shows the given entry instead of the last-read one that openReaderScreen uses.
        client.method_1507(ReaderScreen(parent, ctx, entry))
    }

    private fun openReaderScreen(parent: class_437?): ReaderScreen {
        // The result of lastRead goes to the screen unchecked.
        val last = ctx.readerHistory.lastRead()
        return ReaderScreen(parent, ctx, last)
    }
}
