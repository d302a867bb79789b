/*
 * Builds surface containers for grouped data. FcBentoGroupBox draws an optional shadow and the
 * surface background in one squircle shape from bentoShape, shows the caller's label above the
 * caller's column content, and is clickable only when onClick is given. bentoShape asks
 * cornerRadius for each of the four corners. FcBentoStatCard is a preset of the box that shows a
 * text label over a centred numeric value.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcShadowToken
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.SquircleShape
import com.dalbenex.eltatec.ui.component.theme.toSimplifiedChineseBodyStyle
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.toMonospaceTextStyle
import com.dalbenex.eltatec.ui.component.theme.shadowBehind

/**
 * 統一樣式的數據展示容器 (BentoGroupBox)
 * 可針對指定的角落改用不同的圓角半徑。
 */
@Composable
fun FcBentoGroupBox(
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    sharpCorners: Set<FcBentoCorner> = emptySet(),
    shadow: FcShadowToken? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The same shape feeds the shadow and the background, so both keep matching corners.
    val shape = bentoShape(sharpCorners)

    // Remembered so the same interaction source is kept across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    
    // Modifier order matters: the shadow comes before the background, and clickable comes before
    // padding, so the padded area also takes taps.
    Column(
        modifier = modifier
            .then(if (shadow != null) Modifier.shadowBehind(shadow, shape) else Modifier)
            .background(
                color = FcColors.surface,
                shape = shape
            )
            .then(
                if (onClick != null) {
                    // indication is null, so a tap shows no ripple or other visual feedback.
                    Modifier.clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onClick
                    )
                } else Modifier
            )
            .padding(FcSpacing.tight),
        verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam),
        horizontalAlignment = Alignment.Start
    ) {
        // 註解：內建左上角的 Label
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
            // The label sits in a full-width Box at the start edge, and Arrangement.spacedBy
            // places a gridSeam gap between it and the content.
            label()
        }
        
        // 註解：由使用方決定裡面放什麼（ColumnScope 內容）
        content()
    }
}

/**
 * Shows a labelled value card that is always clickable and always uses the layer2 shadow.
 */
@Composable
fun FcBentoStatCard(
    label: String,
    value: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Every FcBentoCorner entry is passed, so all four corners take the FcRadii.mediaVideo radius.
    FcBentoGroupBox(
        modifier = modifier,
        sharpCorners = FcBentoCorner.entries.toSet(),
        shadow = FcShadows.layer2,
        onClick = onClick,
        label = {
            Text(
                text = label,
                style = MaterialTheme.typography.toSimplifiedChineseBodyStyle(),
                color = FcColors.onSurface
            )
        },
        content = {
            val numValue = value.toDoubleOrNull() ?: 0.0
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center
            ) {
                // text shows the raw string, while value is its parsed number; for example "12.5"
                // gives 12.5, but "N/A" still shows "N/A" with a value of 0.0.
                AnimatedNumericText(
                    text = value,
                    value = numValue,
                    style = MaterialTheme.typography.toMonospaceTextStyle(),
                    color = FcColors.onSurface
                )
            }
        }
    )
}

/** 依指定的角落組出 Bento 容器的外形。 */
fun bentoShape(sharpCorners: Set<FcBentoCorner>): SquircleShape =
    createSquircleShape(
        topStart = cornerRadius(sharpCorners, FcBentoCorner.TopStart),
        topEnd = cornerRadius(sharpCorners, FcBentoCorner.TopEnd),
        bottomEnd = cornerRadius(sharpCorners, FcBentoCorner.BottomEnd),
        bottomStart = cornerRadius(sharpCorners, FcBentoCorner.BottomStart)
    )

/**
 * Returns FcRadii.mediaVideo for a corner in the set and FcRadii.bento otherwise, so an empty set
 * gives bento on all four corners.
 */
private fun cornerRadius(sharpCorners: Set<FcBentoCorner>, corner: FcBentoCorner): Dp =
    if (corner in sharpCorners) FcRadii.mediaVideo else FcRadii.bento
