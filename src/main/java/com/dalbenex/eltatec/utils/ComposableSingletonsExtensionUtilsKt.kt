/*
 * Holds a composable lambda whose Canvas fills all available space and draws nothing, taking
 * layout room without visible content.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object ComposableSingletonsExtensionUtilsKt {
    val lambda1: @Composable (() -> Unit) = {
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = {
        })
    }
}
