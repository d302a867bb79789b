/*
 * Fixed spacing constants in dp. Tight is half of loose, which gives 12dp, so changing loose also
 * moves tight.
 */
package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object FcSpacing {
    val pageMargin: Dp = 12.dp
    val loose: Dp = 24.dp
    val tight: Dp = loose / 2
    val compact: Dp = 8.dp
    val extraLine: Dp = 12.dp
    val gridSeam: Dp = 8.dp
    val micro: Dp = 2.dp
    val drawerCollapsedContentInset: Dp = 16.dp
    val compactControlWidth: Dp = 320.dp
}
