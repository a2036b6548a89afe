package com.brinotix.lotcscholar.ui.overlay

import kotlinx.serialization.Serializable
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

/** 위치·크기·모드·플래그를 저장하는 직렬화 스냅샷. 런타임 객체와 분리. */
@Serializable
@Environment(EnvType.CLIENT)
data class WindowSnapshot(
    val id: WindowId,
    var x: Int       = 100,
    var y: Int       = 100,
    var width: Int   = 200,
    var height: Int  = 160,
    var mode: WindowMode       = WindowMode.Closed,
    var flags: WindowFlags     = WindowFlags(),
    var zIndex: Int            = 0,
)
