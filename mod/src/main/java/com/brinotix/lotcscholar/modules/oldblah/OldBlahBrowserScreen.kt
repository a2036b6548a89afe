package com.brinotix.lotcscholar.modules.oldblah

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.modules.ancientelven.AncientElvenBrowserScreen
import net.minecraft.class_437

/**
 * The Ancient Elven browser over the Old Blah dataset, which has the same shape.
 */
class OldBlahBrowserScreen(parent: class_437?, ctx: ClientContext) : AncientElvenBrowserScreen(
    parent,
    ctx,
    dataset = { ctx.translation.dataset },
    languageName = "Old Blah",
    composerDraftKey = "lotcscholar.oldblah.composerDraft",
)
