/*
 * Lays out one composer row as two equal-width columns, a leading slot and an optional trailing
 * slot, separated by a fixed gap. The outer box applies a staggered reveal keyed on the row's
 * index, so visibility changes animate per row. When enabled, a second row pinned to the bottom
 * edge draws hairline dividers that mirror the column layout.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.ui.component.common.staggeredAppearance
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

@Composable
fun ComposerActionRow(
    index: Int,
    visible: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leading: @Composable BoxScope.() -> Unit,
    trailing: (@Composable BoxScope.() -> Unit)? = null,
) {
    // The divider row below is a sibling inside this box, so it overlays the content row rather
    // than stacking after it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .staggeredAppearance(
                revealed = visible,
                staggerIndex = index,
                animationSpec = FcMotion.springSpec(FcMotion.Movement.Small),
            ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = FcSpacing.gridSeam * 2),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Both columns take weight 1f, so each gets half of the width left after the gap.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart,
                content = leading,
            )
            Spacer(modifier = Modifier.width(FcSpacing.extraLine))
            // This box is laid out even when trailing is null, so the leading column keeps its
            // half width instead of stretching.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart,
                content = {
                    trailing?.invoke(this)
                },
            )
        }
        // Thin divider lines under each column, drawn only when enabled
        if (enabled) {
            // Aligned to the box's bottom edge, so the dividers sit within the content row's
            // bottom padding.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(0.5.dp)
                        .background(FcColors.onSurface.copy(alpha = 0.22f)),
                )
                // Same gap as the content row, so each divider lines up under its column.
                Spacer(modifier = Modifier.width(FcSpacing.extraLine))
                if (trailing != null) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(0.5.dp)
                            .background(FcColors.onSurface.copy(alpha = 0.22f)),
                    )
                } else {
                    // A weighted spacer holds the empty half, keeping the leading divider at
                    // column width.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
