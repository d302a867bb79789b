/*
 * Draws a two-bar menu indicator as row content. Every bar length and gap is scaled from one size
 * value in dp, so it fits whatever button side it is called with.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.pillShape

internal class PillIndicatorRowLambda(
    private val size: Float,
    private val color: Color
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(boxScope: RowScope) {
        // Two stacked pill-shaped bars
        Column(
            verticalArrangement = Arrangement.spacedBy((size * 0.16f).dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // For size 20f each bar is 10dp wide and 1.8dp tall with a 3.2dp gap, so the pair
            // spans 6.8dp in height.
            repeat(2) {
                // The fill is drawn in pillShape, so the bar ends follow the shared pill outline.
                Box(
                    modifier = Modifier
                        .width((size * 0.5f).dp)
                        .height((size * 0.09f).dp)
                        .background(color, pillShape)
                )
            }
        }
    }
}
