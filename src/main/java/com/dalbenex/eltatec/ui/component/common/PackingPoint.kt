package com.dalbenex.eltatec.ui.component.common

/**
 * Internal to this module; uses Double coordinates, while PackedAvatarCircle uses Float.
 */
internal data class PackingPoint(val x: Double, val y: Double)
