@file:JvmName("MainRibbonContentInsetKt")

package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.scaledDimension

/**
 * Null means nothing is provided, so mainRibbonContentInset falls back to the scaled default; a
 * provided change recomposes the readers.
 */
val LocalMainRibbonContentInset: ProvidableCompositionLocal<Dp?> = compositionLocalOf { null }

/** The provided ribbon content inset, or the scaled 64dp default when none is provided. */
@Composable
fun mainRibbonContentInset(): Dp = LocalMainRibbonContentInset.current ?: scaledDimension(64.dp)
