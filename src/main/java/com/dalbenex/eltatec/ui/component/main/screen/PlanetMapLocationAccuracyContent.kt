/*
 * Shows the accuracy of the last location fix as a pulsing pin icon followed by a one-line label,
 * both colored by accuracy band. invoke reads the accuracy from the view model on each
 * composition. It picks a label and a color from thresholds at 5 and 15 meters. It then runs an
 * endless alpha animation that only the icon uses.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.fontFamilySimplifedChinese

internal class PlanetMapLocationAccuracyContent(
    private val model: PlanetViewModel
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The !! requires a last accuracy to exist before this content is composed; a null
            // value throws here.
            val accuracy = model.lastLocationAccuracy!!
            
            // 정확도에 따른 텍스트 설정
            val text = if (accuracy <= 5.0) {
                // At or below 5 m a fixed high-accuracy string is shown; above that the value is
                // truncated, so 12.8 becomes the accuracy label followed by ": 12m".
                stringResource(R.string.accuracy_level_high_5m)
            } else {
                "${stringResource(R.string.accuracy_label)}: ${accuracy.toInt()}m"
            }
            
            // 정확도에 따른 색상 설정
            val color = when {
                // The checks are inclusive, so 5.0 still counts as advance and 15.0 as accent; for
                // example 3.0 is advance, 9.0 accent and 20.0 danger.
                accuracy <= 5.0 -> FcColors.advance
                accuracy <= 15.0 -> FcColors.accent
                else -> FcColors.danger
            }
            // The transition is remembered, so the pulse keeps running across recompositions
            // instead of restarting.
            val infiniteTransition = rememberInfiniteTransition(label = "location_icon")
            // Alpha moves from 0.3 to 1.0 over 1000 ms and then reverses, so one full pulse takes
            // 2 seconds.
            val alpha by infiniteTransition.animateFloat(
                initialValue = 0.3f,
                targetValue = 1.0f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1000, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "alpha"
            )

            // The alpha is read inside the graphics layer block, so each animation frame only
            // updates the layer. The tint is forced opaque so that only the pulse sets
            // transparency.
            Icon(
                Icons.Rounded.LocationOn,
                contentDescription = null,
                modifier = Modifier
                    .graphicsLayer { this.alpha = alpha }
                    .padding(end = FcSpacing.gridSeam)
                    .size(12.dp),
                tint = color.copy(alpha = 1.0f)
            )
            // The label uses the band color without pulsing and is limited to a single line.
            Text(
                text = text,
                style = MaterialTheme.typography.bodySmall,
                color = color,
                fontWeight = FcFontWeight.medium,
                fontFamily = fontFamilySimplifedChinese,
                maxLines = 1
            )
        }
    }
}
