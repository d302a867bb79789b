package com.dalbenex.eltatec.utils

import androidx.compose.runtime.Immutable

/**
 * Equality covers updatePlayUrl, so a new lambda instance makes otherwise equal contexts unequal.
 */
@Immutable
data class DynamicLayoutPlaybackContext(
    /** Position of this layout in its feed. */
    val page: Int = 0,
    val currentPage: Int = 0,
    val playUrl: String = "-",
    val updatePlayUrl: (String) -> Unit = { _ -> },
    val isActive: Boolean = true,
)
