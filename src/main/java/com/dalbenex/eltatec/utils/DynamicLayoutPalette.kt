/*
 * Exposes an optional SolarThemePalette to dynamic layout composables through composition; readers
 * get null when no value is provided.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.dalbenex.eltatec.ui.component.theme.SolarThemePalette

val LocalDynamicLayoutPalette: ProvidableCompositionLocal<SolarThemePalette?> = compositionLocalOf<SolarThemePalette?> { null }
