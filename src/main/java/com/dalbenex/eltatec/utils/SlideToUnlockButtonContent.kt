/*
 * Composable wrapper that fills the available space and centers the given content within it.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * 在铺满的容器中居中显示滑块内容。
 */
@Composable
fun SlideToUnlockButtonContent(
    content: @Composable () -> Unit
) {
    // fillMaxSize makes the centering relative to the parent's full bounds rather than the
    // content's own size.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        content()
    }
}
