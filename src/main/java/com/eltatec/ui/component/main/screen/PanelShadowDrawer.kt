/*
 * Draws a notification panel into a DrawScope in four layers. First comes a shadow path drawn with
 * the supplied native Paint, then a squircle fill, then a 3 dp border. While the panel's
 * visibility target is true, a second border is added in the shadow colour, faded by alphaState.
 * Panel height is heightState minus both page margins and the bottom inset, clamped at zero, and
 * it is written to presentation.lastPanelHeight on every call. Corner radius is read from
 * offsetState each time, so a change to it takes effect on the next draw.
 */
package com.eltatec.ui.component.main.screen

import android.graphics.Paint
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.ui.component.theme.FcShadowToken
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.addSquircle
import com.dalbenex.eltatec.ui.component.theme.drawSquircle
import com.dalbenex.eltatec.ui.component.theme.drawSquircleFill

class PanelShadowDrawer(
    private val bottomInset: Dp,
    private val presentation: HomeNotificationPresentation,
    private val fillColor: Color,
    private val strokeColor: Color,
    private val shadowColor: Color,
    private val alphaState: State<Float>,
    private val heightState: MutableFloatState,
    private val shadowToken: FcShadowToken,
    private val paint: Paint,
    private val offsetState: State<Dp>
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        val pageMarginPx = with(scope) { FcSpacing.pageMargin.toPx() }
        val heightValue = heightState.floatValue
        val two = 2f
        val doubleMargin = pageMarginPx * two
        // For example, height 600 px, margin 16 px and inset 48 px give 600 − 32 − 48 = 520 px.
        var panelHeight = heightValue - doubleMargin - with(scope) { bottomInset.toPx() }
        if (panelHeight < 0f) {
            panelHeight = 0f
        }
        // This is stored before the > 0 check, so a collapsed panel still publishes 0 and nothing
        // is drawn.
        presentation.lastPanelHeight = panelHeight
        if (panelHeight > 0f) {
            val rawWidth = scope.size.width - doubleMargin
            // Width is clamped the same way, so a draw area narrower than two margins gives zero
            // width rather than a negative size.
            val panelSize = Size(if (rawWidth < 0f) 0f else rawWidth, panelHeight)
            val canvas = scope.drawContext.canvas
            val shadowOffsetY = with(scope) { shadowToken.offsetY.toPx() }
            val path = Path()
            // The shadow rectangle sits shadowToken.offsetY lower than the fill, which starts at
            // (margin, margin).
            var rect =
                Rect(Offset(pageMarginPx, shadowOffsetY + pageMarginPx), panelSize)
            var cornerPx = with(scope) { offsetState.value.toPx() }
            path.addSquircle(
                rect,
                cornerPx,
                cornerPx,
                cornerPx,
                cornerPx
            )
            val nativeCanvas = canvas.nativeCanvas
            // The native canvas needs an android.graphics.Path, which only AndroidPath exposes
            // through internalPath; any other Path implementation throws here.
            if (path !is AndroidPath) {
                throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
            }
            nativeCanvas.drawPath(
                path.internalPath,
                paint
            )
            var fillOffset = Offset(pageMarginPx, pageMarginPx)
            var fillRadius = with(scope) { offsetState.value.toPx() }
            scope.drawSquircleFill(
                fillColor,
                fillOffset,
                panelSize,
                fillRadius
            )
            // The stroke is centred on its outline, so insetting by half its width keeps it inside
            // the fill. At density 2, 3 dp is 6 px, which gives an inset of margin + 3 and a size
            // 6 px smaller on each axis.
            var strokeWidth = with(scope) { Dp(3f).toPx() }
            var halfStroke = strokeWidth / two
            var strokeInset = pageMarginPx + halfStroke
            var strokeOffset = Offset(strokeInset, strokeInset)
            var panelWidth = panelSize.width
            val strokeW = panelWidth - strokeWidth
            val strokeH = panelHeight - strokeWidth
            val strokeHClamped = if (strokeH < 0f) 0f else strokeH
            val strokeSize = Size(if (strokeW < 0f) 0f else strokeW, strokeHClamped)
            // Reducing the radius by half the stroke keeps the border on the fill's curve. It is
            // clamped so small radii never go negative.
            val strokeRadius = with(scope) { offsetState.value.toPx() } - halfStroke
            val strokeRadiusClamped = if (strokeRadius < 0f) 0f else strokeRadius
            scope.drawSquircle(
                strokeColor,
                strokeOffset,
                strokeSize,
                strokeRadiusClamped,
                Stroke(width = strokeWidth)
            )
            // Only a target state equal to true adds the faded border, so it can fade in before
            // the transition finishes.
            if (presentation.panelVisibility.targetState == true) {
                val alphaOfShadow = shadowColor.alpha
                // The alphas multiply: a shadow alpha of 0.4 with alphaState 0.5 gives 0.2.
                val fadedShadow = shadowColor.copy(alpha = alphaState.value * alphaOfShadow)
                // Uses the same geometry as the border above, so it is drawn exactly over it.
                val offsetAgain = Offset(strokeInset, strokeInset)
                val innerW = panelWidth - strokeWidth
                val innerSizeW = if (innerW < 0f) 0f else innerW
                val innerSize = Size(innerSizeW, strokeHClamped)
                val innerRadius = with(scope) { offsetState.value.toPx() } - halfStroke
                scope.drawSquircle(
                    fadedShadow,
                    offsetAgain,
                    innerSize,
                    if (innerRadius < 0f) 0f else innerRadius,
                    Stroke(width = strokeWidth)
                )
            }
        }
    }
}
