/*
 * Arranges composable buttons on a circle or, when the circle does not fit or animation is off, in
 * a shrunk row, and fades and scales each one in after a delay that grows with its index.
 * SquareInteractionLayout flips one shared entered flag after its first frame, and every
 * SquareInteractionEntrance wrapper waits for that flag before starting its own animation.
 * computeRadius feeds both the fit check and the circular measure pass, so the two agree on the
 * ring size. SquareInteractionOverlay places that layout across the whole screen, centred on the
 * focus bounds shifted into overlay coordinates, and keeps the last buttons so the exit fade still
 * has something to draw.
 */
package com.eltatec.ui.component.main.screen

import android.animation.ValueAnimator
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SquareInteractionEntrance(
    entered: Boolean,
    index: Int,
    content: @Composable () -> Unit,
) {
    // Both start at zero, so the content is collapsed and invisible until the effect runs;
    // remember keeps a finished animation from resetting on recomposition.
    val scale = remember { Animatable(0F) }
    val alpha = remember { Animatable(0F) }
    // Keyed on entered, so the effect restarts when the flag turns true; a false value returns
    // early and leaves both values where they are.
    LaunchedEffect(entered) {
        if (!entered) return@LaunchedEffect
        // With animator durations turned off in the system settings, skip the
        // staggered entrance and show the button at once.
        if (ValueAnimator.areAnimatorsEnabled()) {
            // The delay grows linearly with position: index 3 passes 300.0 to
            // FcMotion.scaleMillisToBpm, and index 0 passes zero.
            delay(FcMotion.scaleMillisToBpm(index * 100.0).toLong())
            // coroutineScope runs scale and alpha in parallel and returns only when both have
            // finished.
            coroutineScope {
                launch { scale.animateTo(1F, FcMotion.smallBouncySpringSpec()) }
                launch { alpha.animateTo(1F, FcMotion.tweenSpecWithDefaults()) }
            }
        } else {
            scale.snapTo(1F)
            alpha.snapTo(1F)
        }
    }
    Box(
        modifier = Modifier.graphicsLayer {
            scaleX = scale.value
            scaleY = scale.value
            this.alpha = alpha.value
        },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

/**
 * Radius of the circle on which [total] buttons of size [spacing] sit with a
 * gap of [SPACING] between neighbours; at least 64, and zero for a single button.
 */
fun computeRadius(
    spacing: Float,
    total: Int,
): Float {
    // A lone button needs no ring, and an empty list also returns here before PI / total is
    // evaluated.
    if (total <= 1) return 0F
    // Neighbours on a ring of radius r sit 2r·sin(PI/n) apart; setting that chord to spacing +
    // SPACING gives r. For 48 and 8 buttons: 60 / (2·0.38268) = 78.39, ceil 79.
    val raw = ceil((spacing + SPACING) / (sin(PI / total).toFloat() * 2F))
    // Small counts hit the floor: 48 with 4 buttons gives ceil(42.43) = 43, so the result is 64.
    return maxOf(64F, raw)
}

/**
 * Lays out [buttons] evenly on a circle when [animate] is set and the circle
 * fits the available space; otherwise in a row, scaled down to fit.
 * Each button fades and scales in, staggered by its index.
 */
@Composable
@JvmName("SquareInteractionLayout_TDGSqEk")
fun SquareInteractionLayout(
    buttons: List<@Composable (Dp) -> Unit>,
    animate: Boolean,
    spacing: Dp,
) {
    val entered = remember { mutableStateOf(false) }
    // Waiting one frame lets the buttons compose at scale zero first; the Unit key runs this once
    // each time the layout enters composition.
    LaunchedEffect(Unit) {
        withFrameNanos { }
        entered.value = true
    }
    BoxWithConstraints {
        val touchTarget = spacing.value
        // The ring needs a square of touchTarget + 2r dp on both axes; 8 buttons of 48 dp need 48
        // + 2·79 = 206 dp.
        val useSquareLayout = animate &&
            touchTarget + 2 * computeRadius(touchTarget, buttons.size) <= maxWidth.value &&
            touchTarget + 2 * computeRadius(touchTarget, buttons.size) <= maxHeight.value
        if (useSquareLayout) {
            Layout(
                content = {
                    buttons.forEachIndexed { index, button ->
                        SquareInteractionEntrance(entered = entered.value, index = index) {
                            button(spacing)
                        }
                    }
                },
            ) { measurables, _ ->
                val radius = computeRadius(spacing.value, measurables.size).dp.roundToPx()
                val touchPx = spacing.roundToPx()
                // Fixed constraints force every button into a touch-target square, whatever size
                // it would pick itself.
                val placeables = measurables.map { measurable ->
                    measurable.measure(Constraints.fixed(touchPx, touchPx))
                }
                val side = 2 * radius + touchPx
                layout(side, side) {
                    // Evenly spaced around the centre, the first one at the top.
                    placeables.forEachIndexed { i, p ->
                        val angle = 2 * PI * i / placeables.size - PI / 2
                        p.place(
                            (radius + radius * cos(angle)).roundToInt(),
                            (radius + radius * sin(angle)).roundToInt(),
                        )
                    }
                }
            }
            // Leaving the BoxWithConstraints content here skips the row fallback below.
            return@BoxWithConstraints
        }

        // Row fallback: shrink buttons and gaps so the whole row fits.
        val totalButtons = buttons.size
        val gapFactor = FcSpacing.loose.value
        // The scale is the smaller of the width and height fits, capped at 1. One 48 dp button in
        // a 40 dp wide space gives 40 / 48 ≈ 0.83.
        val scale = if (totalButtons > 0 && touchTarget > 0F && maxWidth.value > 0F && maxHeight.value > 0F) {
            minOf(
                1F,
                minOf(
                    maxWidth.value / (gapFactor * (totalButtons - 1) + totalButtons * touchTarget),
                    maxHeight.value / touchTarget,
                ),
            )
        } else {
            // With no buttons or a zero size, everything renders at size zero instead of dividing
            // by zero.
            0F
        }
        // The scaled size is passed to each button and also caps the minimum touch target below.
        val effectiveRippleRadius = spacing * scale
        val scaledConfig = LocalViewConfiguration.current
        // Every member except minimumTouchTargetSize forwards to the ambient configuration. That
        // member is clamped to the scaled button size.
        val scaledViewConfiguration = remember(scaledConfig, effectiveRippleRadius) {
            object : ViewConfiguration {
                override val longPressTimeoutMillis: Long get() = scaledConfig.longPressTimeoutMillis
                override val doubleTapTimeoutMillis: Long get() = scaledConfig.doubleTapTimeoutMillis
                override val doubleTapMinTimeMillis: Long get() = scaledConfig.doubleTapMinTimeMillis
                override val touchSlop: Float get() = scaledConfig.touchSlop
                override val maximumFlingVelocity: Float get() = scaledConfig.maximumFlingVelocity
                override val handwritingGestureLineMargin: Float get() = scaledConfig.handwritingGestureLineMargin
                override val handwritingSlop: Float get() = scaledConfig.handwritingSlop
                /**
                 * Unlike the getters, this value is computed once when the object is built, which
                 * is why effectiveRippleRadius is a remember key.
                 */
                override val minimumTouchTargetSize: DpSize = DpSize(
                    width = minOf(scaledConfig.minimumTouchTargetSize.width, effectiveRippleRadius),
                    height = minOf(scaledConfig.minimumTouchTargetSize.height, effectiveRippleRadius),
                )
            }
        }
        CompositionLocalProvider(LocalViewConfiguration provides scaledViewConfiguration) {
            Row(
                horizontalArrangement = Arrangement.spacedBy((gapFactor * scale).dp),
                verticalAlignment = Alignment.Top,
            ) {
                buttons.forEachIndexed { index, button ->
                    SquareInteractionEntrance(entered = entered.value, index = index) {
                        button(effectiveRippleRadius)
                    }
                }
            }
        }
    }
}

/**
 * Full-screen overlay that shows the buttons of [focus] in a circle centred on
 * the focused owner; tapping anywhere else calls [onDismiss].
 */
@Composable
@JvmName("SquareInteractionOverlay_rAjV9yQ")
fun SquareInteractionOverlay(
    focus: SquareInteractionFocus,
    spacing: Dp,
    onDismiss: () -> Unit,
) {
    // holdBar holds the overlay's own window position, which is used to shift the focus bounds
    // into overlay coordinates.
    var holdBar by remember { mutableStateOf(Offset.Zero) }
    // The last non-empty buttons and bounds, so the exit fade still has
    // content after the focus clears.
    var retained by remember { mutableStateOf<Pair<List<@Composable (Dp) -> Unit>, Rect>?>(null) }
    val isVisible = focus.owner != null && focus.buttons.isNotEmpty()
    // SideEffect runs after each committed composition. While the overlay is hiding, retained
    // keeps the previous pair.
    SideEffect {
        if (isVisible) {
            retained = focus.buttons to focus.bounds
        }
    }
    Box(modifier = Modifier.fillMaxSize().onGloballyPositioned { holdBar = it.positionInWindow() }) {
        // Tapping outside the buttons dismisses the overlay.
        if (focus.owner != null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(onDismiss) {
                        detectTapGestures {
                            onDismiss()
                        }
                    },
            )
        }
        AnimatedVisibility(
            visible = isVisible,
            enter = EnterTransition.None,
            exit = fadeOut(FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small)),
        ) {
            // The current focus is the fallback on the first visible frame, before SideEffect has
            // stored anything.
            val visibleContent = retained ?: (focus.buttons to focus.bounds)
            val margin = FcSpacing.tight
            Layout(
                {
                    SquareInteractionLayout(
                        buttons = visibleContent.first,
                        animate = true,
                        spacing = spacing,
                    )
                },
                modifier = Modifier,
            ) { measurables, constraints ->
                val placeable = measurables.first().measure(
                    constraints.copy(minWidth = 0, minHeight = 0),
                )
                val gap = margin.roundToPx()
                // Bounds given in window coordinates become overlay-local once the overlay's
                // window position is subtracted.
                val anchor = visibleContent.second.center - holdBar
                layout(constraints.maxWidth, constraints.maxHeight) {
                    // Centred on the owner, kept inside the overlay by the margin.
                    val x = (anchor.x.roundToInt() - placeable.width / 2)
                        .coerceIn(gap, maxOf(gap, constraints.maxWidth - placeable.width - gap))
                    val y = (anchor.y.roundToInt() - placeable.height / 2)
                        .coerceIn(gap, maxOf(gap, constraints.maxHeight - placeable.height - gap))
                    placeable.place(x, y)
                }
            }
        }
    }
}

/**
 * This is the extra gap that computeRadius adds between neighbouring buttons on the ring.
 */
private const val SPACING = 12F
