package com.brinotix.lotcscholar.ui.hud

/** True when (mx, my) lies inside the rectangle at (x, y) of size w × h. */
fun hitTest(x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int) = x <= mx && mx < x + w && y <= my && my < y + h
