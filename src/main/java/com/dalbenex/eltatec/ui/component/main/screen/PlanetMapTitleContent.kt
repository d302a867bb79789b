/*
 * Renders a one-line title that animates its digits when the text fits. invoke measures the text
 * against the maximum width of the enclosing box. It uses AnimatedNumericText only when the text
 * contains a digit and the single-line, ellipsized measurement shows no overflow. Otherwise it
 * falls back to a plain ellipsized Text.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import com.dalbenex.eltatec.ui.component.common.AnimatedNumericText

internal class PlanetMapTitleContent(
    private val text: String,
    private val style: TextStyle
) {

    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val measurer = rememberTextMeasurer()
        // This is the maximum width in pixels from the enclosing box's constraints, and it drives
        // both the measurement and its cache key.
        val availableWidth = scope.constraints.maxWidth

        // The measurement is cached and redone only when the text, the style or the available
        // width changes.
        val measurement = remember(text, style, availableWidth) {
            measurer.measure(
                text = text,
                style = style,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                constraints = Constraints(maxWidth = availableWidth)
            )
        }
        // Animate only when the text contains digits and fits on one line
        val shouldAnimate = text.any { it.isDigit() } && !measurement.hasVisualOverflow
        if (shouldAnimate) {
            // The animated path sets no maxLines or ellipsis, so it is reserved for text measured
            // to fit. For example, a short title with a number animates, while a long numbered
            // title that overflows is shown statically.
            AnimatedNumericText(
                text,
                0.0,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurface,
                style = style,

                textAlign = TextAlign.Start,

                alignment = Alignment.CenterStart
            )
        } else {
            // The fallback also covers titles without digits, since they have nothing to animate.
            Text(
                text = text,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurface,
                style = style,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
