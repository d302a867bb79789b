/*
 * Animates the given scroll state to its maximum value, its end.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToolkitToEnd(toolkitScroll: ScrollState) {
    toolkitScroll.animateScrollTo(toolkitScroll.maxValue)
}
