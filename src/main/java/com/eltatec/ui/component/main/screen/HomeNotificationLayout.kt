/*
 * Lays out the home screen's notification rows as one panel that fades, resizes and scrolls with
 * animation. The measure policy computes the target height and each row's top during the lookahead
 * pass. The approachLayout modifier then moves the reported height and the background height
 * toward that target over several frames. A draw chain fades the whole panel in one offscreen
 * layer, paints a blurred shadow, the surface and a rim behind the rows, and clips the bottom
 * inset. The scroll offset is shared with the measure policy, and its range is limited by the
 * policy's overflowHeight.
 */
package com.eltatec.ui.component.main.screen

import android.graphics.BlurMaskFilter
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.animateBounds
import androidx.compose.animation.core.DeferredTargetAnimation
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LookaheadScope
import androidx.compose.ui.layout.approachLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.dalbenex.eltatec.ui.component.common.rememberEntranceAccent
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcRimLight
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import kotlin.math.roundToInt

@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
@JvmName("HomeNotificationLayout_DzVHIIc")
fun HomeNotificationLayout(
    presentation: HomeNotificationPresentation,
    bottomInset: Dp,
    visibleLimit: Int? = null,
    content: @Composable (Int, AnimatedHomeNotification) -> Unit,
) {
    // Scroll offset in pixels; the measure policy subtracts it from every row's top, so larger
    // values move rows up.
    val scroll = remember { mutableFloatStateOf(0f) }
    // Scrolls within the rows hidden beyond the visible limit.
    val state = rememberScrollableState { delta ->
        val previous = scroll.floatValue
        // Dragging up gives a negative delta and a larger offset. For example, previous 10, delta
        // -30 and overflow 100 give 40, while an overflow of 20 clamps to 20.
        val next = (previous - delta).coerceIn(0f, presentation.overflowHeight.toFloat())
        scroll.floatValue = next
        // Reports only the consumed part (-10 in the clamped example), so the rest of the drag
        // passes to parent scrollables.
        previous - next
    }

    // Panel-level transition drives a single opacity fade for all rows.
    val panelTransition = rememberTransition(presentation.panelVisibility, "homeNotificationPanel")
    // Read only inside drawWithContent, so a change here only redraws and does not re-measure.
    val panelOpacity by panelTransition.animateFloat(
        transitionSpec = { FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Medium) },
        label = "panelOpacity",
    ) { if (it) 1f else 0f }

    val rows = presentation.rows.toList()
    val visibleCount = rows.count { it.visibility.targetState }
    // Uses the narrower corner only when exactly one row is targeted visible; zero or several rows
    // use the regular panel corner.
    val panelCorner by animateDpAsState(
        targetValue = if (visibleCount == 1) FcRadii.narrowPanelCorner else FcRadii.panelCorner,
        animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Medium),
        label = "notificationCorners",
    )

    val panelSurface = FcColors.surface
    val rimColor = FcRimLight.rimLightColor(alpha = 0.125f)
    // Captured once at first composition, so the entrance accent animates on mount only if the
    // panel started hidden.
    val initiallyVisible = remember { presentation.panelVisibility.targetState }
    val entranceAccent by rememberEntranceAccent(
        presentation.panelVisibility.targetState,
        animateOnMount = !initiallyVisible,
    )
    val rimHighlight = FcRimLight.rimLightColor(alpha = 0.5f)
    val boundsTransform = remember { BoundsTransform { _, _ -> spring() } }
    val scope = rememberCoroutineScope()
    val heightAnimation = remember { DeferredTargetAnimation(Float.VectorConverter) }
    // Re-created when rows switch between empty and non-empty. A fresh DeferredTargetAnimation
    // takes its first target without animating, so the background height jumps at that moment
    // while heightAnimation keeps animating.
    val backgroundAnimation = remember(presentation.rows.isEmpty()) {
        DeferredTargetAnimation(Float.VectorConverter)
    }
    // Written in the approach callback. The measured height is read in the approach measure, and
    // the background height is read in drawBehind.
    val animatedHeight = remember { mutableFloatStateOf(0f) }
    val backgroundHeight = remember { mutableFloatStateOf(0f) }
    // Reused across frames; only its alpha changes per draw.
    val layerPaint = remember { Paint() }
    val shadow = FcShadows.layer2
    val density = LocalDensity.current
    // The blur radius depends on density, so the paint is rebuilt when either the shadow or the
    // density changes.
    val shadowPaint = remember(shadow, density) {
        android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = shadow.color.toArgb()
            maskFilter = BlurMaskFilter(
                with(density) { shadow.blurRadius.toPx() },
                BlurMaskFilter.Blur.NORMAL,
            )
        }
    }

    LookaheadScope {
        Layout(
            content = {
                rows.forEachIndexed { index, notification ->
                    key(notification.item.id) {
                        // Keyed by item id, so this transition stays with the same notification
                        // when rows are added, removed or reordered.
                        val rowTransition = rememberTransition(
                            notification.visibility,
                            "notificationRow",
                        )
                        val rowOpacity by rowTransition.animateFloat(
                            transitionSpec = { FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Medium) },
                            label = "rowOpacity",
                        ) { if (it) 1f else 0f }
                        // animateBounds moves each row from its current bounds to its lookahead
                        // bounds. An unbounded wrapContentHeight lets a row keep its own height
                        // even when the incoming constraints are smaller.
                        Box(
                            modifier = Modifier
                                .animateBounds(this@LookaheadScope, boundsTransform = boundsTransform)
                                .wrapContentHeight(Alignment.Top, unbounded = true)
                                .graphicsLayer { alpha = rowOpacity },
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The index counts all rows, hidden ones included.
                            content(index, notification)
                        }
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .zIndex(1f)
                .approachLayout(
                    // Animates the measured and background heights toward the lookahead height.
                    isMeasurementApproachInProgress = { lookaheadSize ->
                        val target = lookaheadSize.height.toFloat()
                        animatedHeight.floatValue = heightAnimation.updateTarget(target, scope)
                        backgroundHeight.floatValue = backgroundAnimation.updateTarget(target, scope)
                        !heightAnimation.isIdle || !backgroundAnimation.isIdle
                    },
                ) { measurable, constraints ->
                    val placeable = measurable.measure(constraints)
                    // Reports the animated height, not the lookahead height, so the panel grows or
                    // shrinks gradually; it is clamped so the height is never negative.
                    layout(placeable.width, animatedHeight.floatValue.roundToInt().coerceAtLeast(0)) {
                        placeable.place(0, 0)
                    }
                }
                .drawWithContent {
                    // Draws everything inside, including the background from drawBehind, into one
                    // layer and composites it at panelOpacity. Overlapping rows and the surface
                    // therefore fade as a single image.
                    layerPaint.alpha = panelOpacity
                    drawIntoCanvas { canvas ->
                        canvas.saveLayer(size.toRect(), layerPaint)
                        drawContent()
                        canvas.restore()
                    }
                }
                .drawBehind {
                    // The background stops above the bottom inset; for example, 300px minus a 48px
                    // inset gives 252px.
                    val panelHeight = backgroundHeight.floatValue - bottomInset.toPx()
                    // Nothing is drawn while the animated height is still within the inset.
                    if (panelHeight <= 0f) return@drawBehind
                    val corner = panelCorner.toPx()
                    // BlurMaskFilter needs a platform Paint, so the shadow goes through the native
                    // canvas. It is drawn first so the surface covers its inner part.
                    drawIntoCanvas { canvas ->
                        canvas.nativeCanvas.drawRoundRect(
                            0f,
                            0f,
                            size.width,
                            panelHeight,
                            corner,
                            corner,
                            shadowPaint,
                        )
                    }
                    drawRoundRect(
                        color = panelSurface,
                        size = Size(size.width, panelHeight),
                        cornerRadius = CornerRadius(corner),
                    )
                    // A 1dp rim whose colour moves from rimColor at an accent of 0 to rimHighlight
                    // at 1.
                    drawRoundRect(
                        color = lerp(rimColor, rimHighlight, entranceAccent),
                        size = Size(size.width, panelHeight),
                        cornerRadius = CornerRadius(corner),
                        style = Stroke(width = 1.dp.toPx()),
                    )
                }
                .scrollable(state = state, orientation = Orientation.Vertical)
                .drawWithContent {
                    // Clips at the inset line, so scrolled or overflowing rows never draw into the
                    // bottom inset.
                    clipRect(bottom = size.height - bottomInset.toPx()) {
                        this@drawWithContent.drawContent()
                    }
                },
            measurePolicy = HomeNotificationMeasurePolicy(presentation, rows, bottomInset, visibleLimit, scroll),
        )
    }
}
