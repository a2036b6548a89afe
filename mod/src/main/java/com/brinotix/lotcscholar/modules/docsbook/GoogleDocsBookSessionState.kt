/*
 * Holds the BookBinder inputs, source text, preview, last format result and queue progress in a
 * single process-wide object, so the values persist between uses.
 */
package com.brinotix.lotcscholar.modules.docsbook

import com.brinotix.lotcscholar.integration.minecraft.MinecraftBookFormatter

object GoogleDocsBookSessionState {
    var docsInput: String = ""
    var maxPagesInput: String = "100"
    var sourceText: String = ""
    var previewText: String = ""
    var sourceRevision: Long = 0L
    /**
     * Starts at -1 while sourceRevision starts at 0, so the two differ until something sets them
     * equal.
     */
    var formattedRevision: Long = -1L
    var lastFormattedMaxPages: Int = 100
    var lastFormat: MinecraftBookFormatter.FormatResult? = null
    var queueState: QueueState? = null

    data class QueueState(
        val nextStartIndex: Int,
        val booksWritten: Int,
        val sourceRevision: Long,
        val sourceChars: Int,
        val maxPagesPerBook: Int
    )
}
