/*
 * Draws the content, then a full-size rectangle in the packed color whose opacity fades out as
 * offsetState moves from the Hidden column width toward startDp.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.Dp

import com.dalbenex.eltatec.ui.component.chat.ChatUiHelpers

import kotlin.ranges.coerceIn

class AlphaOverlayDrawFunction(
    private val insetDp: Float,
    private val startDp: Float,
    private val color: Long,
    private val offsetState: State<Dp>,
) : Function1<Any?, Any?> {

    override fun invoke(arg0: Any?): Any? {
        val scope = arg0 as ContentDrawScope
        scope.drawContent()
        val minPx = columnWidthFor(ActivityPanelColumnState.Hidden, Dp(insetDp)).value
        val liveTo100Px = offsetState.value.value - minPx
        val liveTo100Dp = Dp(liveTo100Px)
        val from100Px = startDp - minPx
        val from100Dp = Dp(from100Px)
        val safeDenom = ChatUiHelpers.clampDpAtLeast(1f, from100Dp) as Dp
        // t is the fraction of the way from the Hidden width to startDp, clamped to 0..1; e.g.
        // Hidden 72, startDp 312 and offset 192 give 120/240 = 0.5, so alpha is 0.5. At t = 1 no
        // rectangle is drawn.
        val t = (liveTo100Dp.value / safeDenom.value).coerceIn(0.0f, 1.0f)
        if (t < 1.0f) {
            scope.drawRect(color = Color(this.color.toULong()), alpha = 1.0f - t)
        }
        return Unit
    }
}
