/*
 * Lists and reads the .txt and .book files in the Stendhal books folder, newest first.
 */
package com.brinotix.lotcscholar.modules.scribe

import java.io.File
import net.fabricmc.loader.api.FabricLoader

/** Reads book files from the Stendhal books folder in the game directory. */
internal object StendhalImport {
    fun booksDir(): File = FabricLoader.getInstance().gameDir.resolve(".config/stendhal/books").toFile()

    /**
     * listFiles returns null when the folder is missing or unreadable, which yields an empty list.
     */
    fun list(): List<File> = booksDir().listFiles { f -> f.extension == "txt" || f.extension == "book" }
        ?.sortedByDescending { it.lastModified() } ?: emptyList()

    /**
     * Any read failure yields an empty string, so callers cannot tell a failed read from an empty
     * file.
     */
    fun read(f: File): String =
        try {
            f.readText(Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }

    fun nameOf(f: File): String = f.nameWithoutExtension
}
