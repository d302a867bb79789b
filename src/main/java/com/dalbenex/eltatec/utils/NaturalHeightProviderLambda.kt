/*
 * Draws a DynamicLayout for measurement. It wraps NaturalHeightElementLambda in a changed render
 * context, so content composed inside reads Measurement presentation, with media autoplay and
 * height reporting both turned off.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.layout.SubcomposeMeasureScope
import com.dalbenex.eltatec.data.model.DynamicLayout

internal class NaturalHeightProviderLambda(
    private val renderContext: DynamicLayoutRenderContext,
    private val layout: DynamicLayout,
    private val scope: SubcomposeMeasureScope,
    private val px: Int
) {
    @Composable
    operator fun invoke() {
        CompositionLocalProvider(
            LocalDynamicLayoutRenderContext provides renderContext.copy(
                presentation = DynamicLayoutPresentation.Measurement,
                autoPlayMedia = false,
                reportMeasuredHeight = false
            )
        ) {
            NaturalHeightElementLambda(
                layout = layout,
                scope = scope,
                px = px
            ).invoke()
        }
    }
}
