/*
 * Draws a DynamicLayout at a fixed width and height in dp. The element is pinned to the top-start
 * corner of an unmodified Box, which sizes itself to the element's content.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dalbenex.eltatec.data.model.DynamicLayout

internal class VisibleElementLambda(
    private val layout: DynamicLayout,
    private val width: Float,
    private val height: Float
) {
    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart
        ) {
            DynamicLayoutElementContent(
                dynamicLayout = layout,
                modifier = Modifier,
                width = width,
                height = height
            )
        }
    }
}
