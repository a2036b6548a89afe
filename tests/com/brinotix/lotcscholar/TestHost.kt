package com.brinotix.lotcscholar

import net.minecraft.class_11905
import net.minecraft.class_11908
import net.minecraft.class_11910
import net.minecraft.class_310
import net.minecraft.class_3675
import standin.Host
import java.nio.file.Files
import java.nio.file.Path

/** Drives the stand-in host for the tests: a fresh run folder, key presses, typing, clicks and frames. */
object TestHost {
    lateinit var runDir: Path

    fun start(dir: Path = Files.createTempDirectory("lotcscholar-test")): class_310 {
        runDir = dir
        System.setProperty("standin.runDir", dir.toString())
        return Host.start()
    }

    val client: class_310 get() = class_310.method_1551()

    /** With Ctrl in the modifiers, Left Ctrl is held meanwhile (what isKeyPressed reports), as the player presses it. */
    fun key(code: Int, modifiers: Int = 0) {
        val ctrl = modifiers and 2 != 0
        if (ctrl) class_3675.standinHeldKeys.add(341)
        try {
            client.field_1774.method_1466(0L, 1, class_11908(code, 0, modifiers))
            client.field_1774.method_1466(0L, 0, class_11908(code, 0, modifiers))
        } finally {
            if (ctrl) class_3675.standinHeldKeys.remove(341)
        }
    }

    fun type(text: String) = text.forEach { client.field_1774.method_1457(0L, class_11905(it.code, 0)) }

    fun click(x: Int, y: Int, button: Int = 0) {
        client.field_1729.method_1600(0L, x.toDouble(), y.toDouble())
        client.field_1729.method_1601(0L, class_11910(button, 0), 1)
        client.field_1729.method_1601(0L, class_11910(button, 0), 0)
    }

    fun drag(x1: Int, y1: Int, x2: Int, y2: Int) {
        client.field_1729.method_1600(0L, x1.toDouble(), y1.toDouble())
        client.field_1729.method_1601(0L, class_11910(0, 0), 1)
        client.field_1729.method_1600(0L, x2.toDouble(), y2.toDouble())
        client.field_1729.method_1601(0L, class_11910(0, 0), 0)
    }

    fun tick(n: Int = 1) = repeat(n) { Host.tick() }

    fun render(): List<String> = Host.render()

    /** The drawn line holding [text], as "x,y: text". */
    fun find(lines: List<String>, text: String): String? = lines.firstOrNull { it.substringAfter(": ").contains(text) }

    /** Clicks the middle of the drawn text [text] (its recorded x,y plus a few pixels). */
    fun clickText(text: String) {
        val line = find(render(), text) ?: error("'$text' is not drawn")
        val (x, y) = line.substringBefore(":").split(",").map { it.toInt() }
        click(x + 3, y + 3)
    }

    /** Clicks the drawn line whose text is exactly [text]. */
    fun clickExact(text: String) {
        val drawn = render()
        val line = drawn.firstOrNull { it.substringAfter(": ") == text } ?: error("'$text' is not drawn:\n" + drawn.joinToString("\n"))
        val (x, y) = line.substringBefore(":").split(",").map { it.toInt() }
        click(x + 3, y + 3)
    }

    /** Renders (with a tick between frames) until [text] is drawn or [seconds] pass; returns the last frame. */
    fun renderUntil(text: String, seconds: Int = 5): List<String> {
        val end = System.currentTimeMillis() + seconds * 1000L
        var drawn = render()
        while (find(drawn, text) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            tick()
            drawn = render()
        }
        return drawn
    }
}
