/*
 * Draws a full-width, tab-height squircle card with a translucent outlined badge behind it and the
 * alert text centred inside. Within BoxWithConstraints it measures the text at smaller and smaller
 * sizes against the space left after padding, and uses the first size that does not overflow.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalbenex.eltatec.ui.component.main.layout.tabHeight
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.scaledDimension

@Composable
fun RibbonAlertCard(text: String) {
    val shape = createSquircleShape( 12.dp )
    val fillColor = FcColors.background.copy( alpha = 0.25f )
    val strokeColor = FcColors.onSurface.copy( alpha = 0.2f )
    // The drawer is rebuilt only when either colour changes. The colours are passed as their
    // packed Color.value bits converted to Long.
    val drawer = remember( fillColor, strokeColor ) {
        OutlinedBadgeDrawer(
            shadowColor = fillColor.value.toLong(),
            strokeColor = strokeColor.value.toLong()
        )
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height( scaledDimension( tabHeight ) )
            .background( FcColors.surface, shape )
            .clip( shape )
            .drawBehind( drawer )
            .padding( FcSpacing.tight ),
        contentAlignment = Alignment.Center
    ) {
        BoxWithConstraints(
            contentAlignment = Alignment.Center
        ) {
            val density = LocalDensity.current
            val textMeasurer = rememberTextMeasurer()
            val baseStyle = MaterialTheme.typography.titleMedium.copy(
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )
            // These pixel constraints match the inner box's space after padding, so the measured
            // result matches how Text will lay out.
            val constraints = Constraints(
                maxWidth = with( density ) { maxWidth.roundToPx() },
                maxHeight = with( density ) { maxHeight.roundToPx() }
            )
            // Shrink the text in 5% steps down to half size until it fits
            var fittingStep: Int? = null
            // Steps run from 20 down to 10 and scale by step/20. For example, step 19 gives
            // 16.15sp text on 19sp lines, and step 10 gives 8.5sp text on 10sp lines.
            for (step in 20 downTo 10) {
                val candidateStyle = baseStyle.copy(
                    fontSize = baseStyle.fontSize * step / 20f,
                    lineHeight = baseStyle.lineHeight * step / 20f
                )
                // hasVisualOverflow is true when the text goes past the width or height limits, so
                // the first step without it is the largest size that fits.
                if (!textMeasurer.measure(
                        text = text,
                        style = candidateStyle,
                        constraints = constraints
                    ).hasVisualOverflow
                ) {
                    fittingStep = step
                    break
                }
            }
            // If no step fits, the fallback is the same half size, 8.5sp on 10sp lines, so the
            // text may still overflow the card.
            val textStyle = fittingStep?.let {
                baseStyle.copy(
                    fontSize = baseStyle.fontSize * it / 20f,
                    lineHeight = baseStyle.lineHeight * it / 20f
                )
            } ?: baseStyle.copy(
                fontSize = 8.5f.sp,
                lineHeight = 10.sp
            )
            Text(
                text = text,
                style = textStyle,
                color = FcColors.onSurface
            )
        }
    }
}
