/*
 * Draws a DynamicLayout at a width given in pixels, with a height of 0f. The pixel width is
 * converted to dp through the measure scope's density.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeMeasureScope
import com.dalbenex.eltatec.data.model.DynamicLayout

internal class NaturalHeightElementLambda(
    private val layout: DynamicLayout,
    private val scope: SubcomposeMeasureScope,
    private val px: Int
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
                width = with(scope) { px.toDp().value },
                height = 0f
            )
        }
    }
}
