/*
 * Tracks HDR leases per window and switches a window to HDR color mode when its lease set turns
 * active. The original color mode and, on API 35+, the headroom are saved when the first active
 * lease arrives. They are restored, and the entry dropped, when the leases turn inactive.
 */
package com.dalbenex.eltatec.ui.component.common

import android.content.pm.ActivityInfo
import android.os.Build
import android.view.Window
import com.dalbenex.eltatec.utils.HdrVisibilityLeases
import java.util.WeakHashMap

object HdrWindows {
    /**
     * Weak keys let an entry go away together with its window.
     */
    private val entriesByWindow = WeakHashMap<Window, Entry>()

    fun setHdrLease(window: Window, token: Any, active: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // With no entry, a release is ignored; the first acquire saves the window's current color
        // mode and headroom, with 0 used below API 35.
        val entry = entriesByWindow[window] ?: run {
            if (!active) return
            Entry(
                colorMode = window.colorMode,
                headroom = if (Build.VERSION.SDK_INT >= 35) {
                    window.desiredHdrHeadroom
                } else {
                    0f
                },
            ).also { entriesByWindow[window] = it }
        }
        val wasActive = entry.leases.active
        if (active) {
            entry.leases.leases.add(token)
        } else {
            entry.leases.leases.remove(token)
        }
        val isActive = entry.leases.active
        // The window is touched only when the active flag flips, so the repeated calls from
        // pre-draw listeners usually return here.
        if (wasActive == isActive) return
        if (isActive) {
            if (Build.VERSION.SDK_INT >= 35) HdrHeadroomSetter.applyHdrHeadroom(window)
            window.colorMode = ActivityInfo.COLOR_MODE_HDR
        } else {
            // Dropping the entry after restoring means the next acquire saves fresh original
            // values.
            window.colorMode = entry.colorMode
            if (Build.VERSION.SDK_INT >= 35) window.desiredHdrHeadroom = entry.headroom
            entriesByWindow.remove(window)
        }
    }

    /**
     * Holds the values to restore and the leases taken for one window.
     */
    class Entry(
        val colorMode: Int,
        val headroom: Float,
    ) {
        val leases = HdrVisibilityLeases()
    }
}
