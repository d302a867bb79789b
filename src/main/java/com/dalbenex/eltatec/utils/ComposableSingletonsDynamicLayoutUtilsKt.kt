/*
 * Holds a composable lambda that shows a ShimmerEffect filling all available space, for use inside
 * an AnimatedVisibilityScope.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object ComposableSingletonsDynamicLayoutUtilsKt {
    val lambda1: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        ShimmerEffect(modifier = Modifier.fillMaxSize())
    }
}
