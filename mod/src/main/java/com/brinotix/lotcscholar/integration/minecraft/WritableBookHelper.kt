/*
 * Writes a list of page strings into a book item stack and sends the pages to the server. Pages
 * are first cut to a page count and to MAX_CHARS_PER_PAGE characters each. setPages then tries
 * three writers in turn: a direct component write, a reflective component write and a legacy NBT
 * write, stopping at the first that succeeds. setHeldPages picks the held stack and its slot by
 * hand, writes locally, puts the stack back, marks the inventory changed, and then sends a
 * class_2820 packet. Errors come back as strings, and null means success.
 */
package com.brinotix.lotcscholar.integration.minecraft

import java.util.Optional
import net.minecraft.class_1268
import net.minecraft.class_1799
import net.minecraft.class_2820
import net.minecraft.class_746
import net.minecraft.class_9262
import net.minecraft.class_9301
import net.minecraft.class_9334

object WritableBookHelper {
    private const val DEFAULT_MAX_PAGES = 100
    private const val MAX_CHARS_PER_PAGE = 255

    /**
     * Caps the page count at maxPages, raised to 1 when zero or negative, and each page at 255
     * characters. An empty input yields one empty page, so the result is never empty. For example,
     * 150 pages with maxPages 0 give a single page.
     */
    private fun sanitizePages(pages: List<String>, maxPages: Int): List<String> {
        return pages
            .take(maxPages.coerceAtLeast(1))
            .map { it.take(MAX_CHARS_PER_PAGE) }
            .ifEmpty { listOf("") }
    }

    /**
     * Returns null when the packet is sent, even if the local write failed. If sending throws, it
     * returns the exception's message, with the local write error appended when there was one.
     */
    fun setHeldPages(player: class_746, hand: class_1268, pages: List<String>, maxPages: Int = DEFAULT_MAX_PAGES): String? {
        val safePages = sanitizePages(pages, maxPages)
        // The stack and the slot are both chosen by the same test on hand, so they refer to the
        // same held item.
        val stack = if (hand == class_1268.field_5808) player.method_6047() else player.method_6079()
        val slot = resolveSlotForHeldStack(player, hand)
        val localError = setPages(stack, safePages, maxPages)
        if (localError == null) {
            player.method_6122(hand, stack)
            player.method_31548().method_5431()
        } else if (safePages.size > DEFAULT_MAX_PAGES) {
            // Failsafe: try writing at least the first 100 pages
            val previewPages = sanitizePages(safePages, DEFAULT_MAX_PAGES)
            // This is reached only when the first write failed and more than 100 pages survived
            // trimming, which needs maxPages above 100. The retry writes just the first 100 pages,
            // but the packet below still carries all of safePages.
            if (setPages(stack, previewPages, DEFAULT_MAX_PAGES) == null) {
                player.method_6122(hand, stack)
                player.method_31548().method_5431()
            }
        }

        // The packet is sent whatever the local result was. An exception without a message is
        // reported as "book sync failed".
        return try {
            player.field_3944.method_52787(
                class_2820(
                    slot,
                    safePages,
                    Optional.empty()
                )
            )
            null
        } catch (e: Exception) {
            val syncError = e.message ?: "book sync failed"
            if (localError != null) "$syncError (local write: $localError)" else syncError
        }
    }

    /**
     * Each writer runs inside runCatching, so a thrown exception counts as a failure and the next
     * writer is tried. The error text is returned only when all three fail. Pages are trimmed
     * again here, so direct callers get the same limits.
     */
    fun setPages(stack: class_1799, pages: List<String>, maxPages: Int = DEFAULT_MAX_PAGES): String? {
        val safePages = sanitizePages(pages, maxPages)
        val directOk = runCatching { tryWriteViaComponents(stack, safePages) }.getOrElse { false }
        if (directOk) return null

        val reflectionOk = runCatching { tryWriteViaReflectionComponents(stack, safePages) }.getOrElse { false }
        if (reflectionOk) return null

        val legacyOk = runCatching { tryWriteViaLegacyNbt(stack, safePages) }.getOrElse { false }
        if (legacyOk) return null

        return "unsupported book format"
    }

    @Suppress("DEPRECATION")
    private fun tryWriteViaComponents(stack: class_1799, pages: List<String>): Boolean {
        // Each page becomes one pair through method_57137. The whole list is set on the stack
        // under field_49653, replacing any earlier pages.
        val writablePairs = pages.map { class_9262.method_57137(it) }
        stack.method_57379(class_9334.field_49653, class_9301(writablePairs))
        return true
    }

    @Suppress("UNCHECKED_CAST")
    private fun tryWriteViaReflectionComponents(stack: class_1799, pages: List<String>): Boolean {
        // Classes, fields, methods and constructors are looked up by name at run time, and the
        // method returns false as soon as any one is absent.
        val dataTypesClass = runCatching { Class.forName("net.minecraft.component.DataComponentTypes") }.getOrNull() ?: return false
        val writableBookType = runCatching { dataTypesClass.getField("WRITABLE_BOOK_CONTENT").get(null) }.getOrNull() ?: return false

        val pairClass = runCatching { Class.forName("net.minecraft.text.RawFilteredPair") }.getOrNull() ?: return false
        val pairOfMethod = pairClass.methods.firstOrNull { method ->
            method.name == "of" && method.parameterCount == 1
        } ?: return false
        val pairValues = pages.map { page ->
            pairOfMethod.invoke(null, page)
        }

        val contentClass = runCatching {
            Class.forName("net.minecraft.component.type.WritableBookContentComponent")
        }.getOrNull() ?: return false

        val ctor = contentClass.declaredConstructors.firstOrNull { c ->
            c.parameterCount == 1 && List::class.java.isAssignableFrom(c.parameterTypes[0])
        } ?: return false
        // Picks the first declared constructor that takes a single List-compatible parameter, and
        // forces access in case it is not public.
        ctor.isAccessible = true
        val writableContent = ctor.newInstance(pairValues)

        // Takes the first public method named set with two parameters, so the match depends on the
        // method order that reflection reports.
        val setMethod = stack.javaClass.methods.firstOrNull { method ->
            method.name == "set" && method.parameterCount == 2
        } ?: return false
        setMethod.invoke(stack, writableBookType, writableContent)
        return true
    }

    @Suppress("UNCHECKED_CAST")
    private fun tryWriteViaLegacyNbt(stack: class_1799, pages: List<String>): Boolean {
        val nbtCompoundClass = runCatching { Class.forName("net.minecraft.nbt.NbtCompound") }.getOrNull() ?: return false
        val nbtListClass = runCatching { Class.forName("net.minecraft.nbt.NbtList") }.getOrNull() ?: return false
        val nbtStringClass = runCatching { Class.forName("net.minecraft.nbt.NbtString") }.getOrNull() ?: return false

        // Builds a compound holding a "pages" list of string tags, one per page, in page order.
        val nbt = nbtCompoundClass.getDeclaredConstructor().newInstance()
        val list = nbtListClass.getDeclaredConstructor().newInstance()

        val stringOf = nbtStringClass.methods.firstOrNull { method ->
            method.name == "of" && method.parameterCount == 1
        } ?: return false
        val listAdd = nbtListClass.methods.firstOrNull { method ->
            method.name == "add" && method.parameterCount == 1
        } ?: return false
        pages.forEach { page ->
            listAdd.invoke(list, stringOf.invoke(null, page))
        }

        val put = nbtCompoundClass.methods.firstOrNull { method ->
            method.name == "put" && method.parameterCount == 2
        } ?: return false
        put.invoke(nbt, "pages", list)

        val setNbt = stack.javaClass.methods.firstOrNull { method ->
            method.name == "setNbt" && method.parameterCount == 1
        }
        // When setNbt exists, the compound replaces the stack's whole tag. Otherwise the list is
        // put into the stack's existing or new tag, and its other entries are kept.
        if (setNbt != null) {
            setNbt.invoke(stack, nbt)
            return true
        }

        val getOrCreateNbt = stack.javaClass.methods.firstOrNull { method ->
            method.name == "getOrCreateNbt" && method.parameterCount == 0
        } ?: return false
        val current = getOrCreateNbt.invoke(stack) ?: return false
        put.invoke(current, "pages", list)
        return true
    }

    private fun resolveSlotForHeldStack(player: class_746, hand: class_1268): Int {
        // The hand equal to field_5808 uses method_67532 from the inventory; any other hand gets
        // the fixed slot 40.
        return if (hand == class_1268.field_5808) {
            player.method_31548().method_67532()
        } else {
            40
        }
    }
}
