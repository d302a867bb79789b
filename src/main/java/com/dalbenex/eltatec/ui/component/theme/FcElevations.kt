package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.ui.unit.dp

/** Elevation tokens for menus and bottom sheets. */
object FcElevations {
    /**
     * Menus sit above bottom sheets: 6dp versus 4dp.
     */
    val menu = 6.dp
    val bottomSheet = 4.dp
}
