package com.brinotix.lotcscholar.ui.overlay
