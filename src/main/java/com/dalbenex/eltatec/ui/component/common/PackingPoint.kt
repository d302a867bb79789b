package com.dalbenex.eltatec.ui.component.common

/**
 * Private to this file; uses Double coordinates, while PackedAvatarCircle uses Float.
 */
private data class PackingPoint(val x: Double, val y: Double)
