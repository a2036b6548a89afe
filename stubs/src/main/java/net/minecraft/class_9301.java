// Stand-in for the host (Minecraft) for building and running the mod here: not the host's code.
package net.minecraft;

import java.util.List;

/** WritableBookContentComponent: the pages of a Book and Quill. */
public record class_9301(List<class_9262<String>> pages) {
}
