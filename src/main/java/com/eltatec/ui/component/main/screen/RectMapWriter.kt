package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

/** Stores a measured rect in the map under the key selected by [mode]. */
class RectMapWriter(
    private val map: SnapshotStateMap<Any, Rect>,
    private val mode: Int,
) : (Rect) -> Unit {
    override fun invoke(childRect: Rect) {
        // Modes 0 to 3 use string keys and 4 uses true. Any other mode falls to false, and a
        // repeat write replaces the earlier rect.
        when (mode) {
            0 -> map["startDay"] = childRect
            1 -> map["startTime"] = childRect
            2 -> map["endDay"] = childRect
            3 -> map["endTime"] = childRect
            4 -> map[true] = childRect
            else -> map[false] = childRect
        }
    }
}
