@file:JvmName("LayerInteractionKt")

package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Whether the content under the presented layers accepts input; defaults to true. */
val LocalLayerInteractionEnabled: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }
