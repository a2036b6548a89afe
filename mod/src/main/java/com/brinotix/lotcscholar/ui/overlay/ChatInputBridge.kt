/*
 * Keeps the chat text field passed to attachField and reads or rewrites its text for the floating
 * chat window. Each method copies the field into a local and, while none is attached, returns
 * early or yields an empty string, zero or null. Writers replace the whole text and then
 * reposition the cursor.
 */
package com.brinotix.lotcscholar.ui.overlay

import com.brinotix.lotcscholar.core.ScholarLogger
import net.minecraft.class_310
import net.minecraft.class_342
import net.minecraft.class_408

/**
 * Bridge between the floating ChatWindow and the vanilla chat input field.
 *
 * While no field is attached all calls are harmless no-ops.
 *
 * All text manipulation is synchronous through vanilla's [class_342] API.
 */
class ChatInputBridge {

    data class Bounds(val x: Int, val y: Int, val w: Int, val h: Int)

    /**
     * Volatile so an attach or detach on one thread is seen by readers on other threads.
     */
    @Volatile private var chatField: class_342? = null

    // ── Attach / detach ───────────────────────────────────────────────────

    fun attachField(widget: class_342) {
        chatField = widget
        ScholarLogger.debug("ChatInputBridge: field attached")
    }

    fun detachField() {
        chatField = null
        ScholarLogger.debug("ChatInputBridge: field detached")
    }

    // ── Queries ───────────────────────────────────────────────────────────

    val isAvailable: Boolean get() = chatField != null && class_310.method_1551().field_1755 is class_408

    fun getText(): String = chatField?.method_1882() ?: ""

    fun setText(text: String) {
        val f = chatField ?: return
        f.method_1852(text)
        f.method_1872(false)
    }

    fun insertAtCursor(text: String) {
        val f = chatField ?: return
        val cur = f.method_1882()
        // Clamped so the substrings cannot throw; "hello" with cursor 2 and text "XY" gives
        // "heXYllo" with the cursor at 4.
        val cursor = f.method_1881().coerceIn(0, cur.length)
        val newText = cur.substring(0, cursor) + text + cur.substring(cursor)
        f.method_1852(newText)
        f.method_1883(cursor + text.length, false)
    }

    fun append(text: String) {
        val f = chatField ?: return
        val cur = f.method_1882()
        // A space is added only after non-empty text that lacks one: "hi"+"yo" and "hi "+"yo" both
        // give "hi yo".
        val sep = if (cur.isNotEmpty() && !cur.endsWith(" ")) " " else ""
        f.method_1852(cur + sep + text)
        f.method_1872(false)
    }

    fun replaceAll(text: String) {
        val f = chatField ?: return
        f.method_1852(text)
        f.method_1872(false)
    }

    fun getCursorPosition(): Int = chatField?.method_1881() ?: 0

    fun bounds(): Bounds? {
        val f = chatField ?: return null
        return Bounds(f.method_46426(), f.method_46427(), f.method_25368(), f.method_25364())
    }
}
