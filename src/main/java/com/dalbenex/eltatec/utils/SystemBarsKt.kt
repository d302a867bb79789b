/*
 * Composable helpers that give the navigation and status bar heights in dp. Each reads the Compose
 * WindowInsets value that ignores bar visibility. If the current View has no root insets yet, it
 * uses a Context lookup through SystemBars instead. The status bar path falls back further to the
 * platform status_bar_height dimension, or 0 when that resource is missing.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBarsIgnoringVisibility
import androidx.compose.foundation.layout.statusBarsIgnoringVisibility
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun navigationBarHeightDp(): Dp {
    val density = LocalDensity.current
    var navigationBarHeightPx = WindowInsets.navigationBarsIgnoringVisibility.getBottom(density)

    val view = LocalView.current
    val rootInsets = ViewCompat.getRootWindowInsets(view)
    if (rootInsets == null) {
        // 视图尚无根 inset 时，改按 Context 查询
        val context = LocalContext.current
        // This replaces the Compose value outright and does not take the larger of the two.
        navigationBarHeightPx = SystemBars.getNavigationBarHeight(context)
    }

    // Pixels are converted to dp and rounded half up: 126 px at density 2.625 gives 48 dp, and 63
    // px at density 2.75 gives 22.9 + 0.5, which truncates to 23 dp.
    return (navigationBarHeightPx / density.density + 0.5f).toInt().dp
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun statusBarHeightDp(): Dp {
    val density = LocalDensity.current
    var statusBarHeightPx = WindowInsets.statusBarsIgnoringVisibility.getTop(density)

    val view = LocalView.current
    val rootInsets = ViewCompat.getRootWindowInsets(view)
    if (rootInsets == null) {
        val context = LocalContext.current
        // The Activity insets are tried before the resource dimension, the same order the
        // navigation bar path uses.
        val windowInsets = SystemBars.findWindowInsets(context)?.getInsets(WindowInsetsCompat.Type.statusBars())
        statusBarHeightPx = if (windowInsets != null) {
            windowInsets.top
        } else {
            val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId == 0) 0 else context.resources.getDimensionPixelSize(resourceId)
        }
    }

    return (statusBarHeightPx / density.density + 0.5f).toInt().dp
}
