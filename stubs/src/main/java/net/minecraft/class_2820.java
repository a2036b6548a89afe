// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import java.util.List;
import java.util.Optional;

/** BookUpdateC2SPacket: the pages (and title, when signing) of the book in a slot. */
public record class_2820(int slot, List<String> pages, Optional<String> title) implements class_2596<Object> {
}
