package com.dalbenex.eltatec.ui.component.common

import androidx.compose.ui.geometry.Rect

/**
 * Tracks the single open expansion: opening one for another owner closes the
 * previous one first.
 */
object ExpansionScope {
    class Open(val owner: Any, var bounds: Rect, val close: () -> Unit)
    var current: Open? = null
    fun open(owner: Any, bounds: Rect, close: () -> Unit) {
        // Reopening by the same owner does not call its own close; it only replaces the bounds and
        // callback.
        if (current?.owner != owner) current?.close?.invoke()
        current = Open(owner, bounds, close)
    }
    fun close(owner: Any) {
        // A close from any other owner is ignored, so it cannot clear a newer expansion.
        if (current?.owner == owner) current = null
    }
    fun updateBounds(owner: Any, bounds: Rect) {
        val open = current?.takeIf { it.owner == owner } ?: return
        open.bounds = bounds
    }
}
