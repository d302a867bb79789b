/*
 * Tracks, as observable Compose state, whether the last reported layout was an exact square of the
 * requested size.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class PlanetAvatarLayoutGate {
    var compactAvatarLaidOut by mutableStateOf(false)
        private set

    fun updateLayout(
        widthPx: Int,
        heightPx: Int,
        sizePx: Int,
    ) {
        // A size of zero or less always gives false, even when the width and height match it.
        compactAvatarLaidOut = sizePx > 0 && widthPx == sizePx && heightPx == sizePx
    }
}
