/*
 * Exposes two FcColors entries as ColorScheme extensions, ignoring the scheme's own colors.
 */
package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.material3.ColorScheme

val ColorScheme.warmAccent
    get() = FcColors.warmAccent
val ColorScheme.advance
    get() = FcColors.advance
