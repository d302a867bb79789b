/*
 * Draws a stepped horizontal slider and reports whole-number positions from 0 to maxStep through a
 * callback. While a drag is in progress the slider holds an unrounded visualValue, so the knob
 * follows the finger without animation. When it is cleared, the knob springs back to the caller's
 * value. Touch drags and accessibility setProgress both go through updateSliderPosition, which
 * rounds, clamps, skips unchanged results, calls the callback and plays a tick. The knob grows and
 * glows while selected, and the track is drawn as two paths built by TrackPathFactory, one on each
 * side of the knob.
 */
package com.eltatec.ui.component.main.screen

import android.animation.ValueAnimator
import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.HdrAccent
import com.dalbenex.eltatec.ui.component.theme.HdrAccentLease
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.ui.component.theme.scaleLuminance
import kotlin.math.roundToInt

/** Stepped slider with a draggable knob; snaps to whole positions and plays a tick on each change. */
@Composable
@JvmName("ComposerPrecisionSlider_cd68TDI")
fun ComposerPrecisionSlider(
    value: Float,
    step: Int,
    label: String,
    valueLabel: String,
    enabled: Boolean = true,
    accent: Color = FcColors.onBackground,
    onPosition: (Float) -> Unit
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // The pointerInput coroutine restarts only when enabled, the track width or maxStep change, so
    // it reads the current value and callback through these holders rather than through captured
    // parameters.
    val latestValue = rememberUpdatedState(value)
    val latestOnValueChange = rememberUpdatedState(onPosition)
    // Null means no drag is in progress; a non-null value is the fractional position under the
    // finger.
    var visualValue by remember { mutableStateOf<Float?>(null) }
    // The step argument counts positions, so the highest index is step - 1; for example, step 5
    // gives positions 0..4. The floor of 1 means the divisions by maxStep below never divide by
    // zero, even when step is 0 or 1.
    val maxStep = (step - 1).coerceAtLeast(1)
    // If the slider is disabled during a drag, this drops the drag position so the knob returns to
    // the caller's value.
    LaunchedEffect(enabled) {
        if (!enabled) visualValue = null
    }
    val animatorsEnabled = ValueAnimator.areAnimatorsEnabled()
    val animatedVisualValue by animateFloatAsState(
        targetValue = visualValue ?: value,
        animationSpec = if (visualValue == null && animatorsEnabled) {
            FcMotion.springSpecWithDefaults(FcMotion.Movement.Small)
        } else {
            snap()
        },
        label = "precisionPosition"
    )
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(72.dp)
            .clearAndSetSemantics {
                contentDescription = label
                stateDescription = valueLabel
                // With maxStep 4 the range is 0..4 and has 3 intermediate steps, which matches the
                // whole positions that updateSliderPosition produces.
                progressBarRangeInfo = ProgressBarRangeInfo(value, 0f..maxStep.toFloat(), maxStep - 1)
                if (enabled) {
                    // An accessibility target is rounded and clamped in the same way as a drag,
                    // and the action always reports that it was handled.
                    setProgress { target ->
                        updateSliderPosition(maxStep, context, latestValue, latestOnValueChange, target)
                        true
                    }
                } else {
                    disabled()
                }
            }
    ) {
        val horizontalPadding = 10.dp
        // The track spans the width minus 10dp on each side, with a floor of 1px because it is
        // later used as a divisor.
        val trackWidthPx = with(density) { (maxWidth - horizontalPadding * 2).toPx() }
            .coerceAtLeast(1f)
        val trackStartX = with(density) { horizontalPadding.toPx() }
        // For example, with value 2, maxStep 4, a 300px track and a 10px start, the anchor is 2 *
        // 300 / 4 + 10 = 160px.
        val anchorX = animatedVisualValue * trackWidthPx / maxStep + trackStartX

        Canvas(modifier = Modifier.fillMaxSize()) {
            val centerY = size.height / 2f
            val reach = 12.dp.toPx()
            val stroke = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round)
            // This is the filled part from the left edge up to the knob, with direction -1. It
            // curves over the last 12dp before the anchor, and the path is empty when the knob
            // sits within half a pixel of the start.
            drawPath(
                TrackPathFactory.buildFillPath(anchorX, reach, centerY, 0f, 10.dp.toPx(), -1f),
                color = accent,
                style = stroke
            )
            // This is the dimmed remainder from the right edge back to the knob, built the same
            // way but with direction +1.
            drawPath(
                TrackPathFactory.buildFillPath(anchorX, reach, centerY, 0f, size.width - 10.dp.toPx(), 1f),
                color = accent.copy(alpha = 0.3f),
                style = stroke
            )
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(enabled, trackWidthPx, maxStep) {
                    awaitEachGesture {
                        // The press is seen even if another handler has already consumed it.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // The anchor is recomputed here in pointer coordinates, and the 10dp
                        // offset matches horizontalPadding.
                        val currentAnchor = animatedVisualValue * trackWidthPx / maxStep +
                            with(density) { 10.dp.toPx() }
                        // A 24dp hit radius equals half of the 48dp box that holds the knob.
                        val hotspotPx = with(density) { 24.dp.toPx() }
                        val centerY = size.height / 2f
                        val anchorDistance = (down.position - Offset(currentAnchor, centerY)).getDistance()
                        // Only drags that start on the knob move the slider.
                        if (!enabled || anchorDistance > hotspotPx) return@awaitEachGesture

                        val startValue = latestValue.value
                        // Setting a non-null value switches the position animation to snap and
                        // marks the knob as selected.
                        visualValue = startValue
                        down.consume()
                        try {
                            // This waits until the finger passes the horizontal touch slop and
                            // consumes moves until then. It returns null if the pointer lifts or
                            // the gesture is cancelled, and then no value is reported.
                            val dragStart = awaitHorizontalTouchSlopOrCancellation(down.id) { change, _ ->
                                change.consume()
                            }
                            if (dragStart != null) {
                                // The movement up to the slop point is converted into steps: 30px
                                // on a 300px track with maxStep 4 adds 0.4 of a step.
                                val deltaPos = dragStart.position.x - down.position.x
                                val range = deltaPos / trackWidthPx
                                visualValue = (range * maxStep + startValue).coerceIn(0f, maxStep.toFloat())
                                updateSliderPosition(
                                    maxStep = maxStep,
                                    context = context,
                                    latestValue = latestValue,
                                    latestOnValueChange = latestOnValueChange,
                                    raw = visualValue ?: startValue
                                )
                                // Each later move adds only its incremental x delta to the running
                                // fractional value, clamped to 0..maxStep.
                                horizontalDrag(dragStart.id) { change ->
                                    val range = change.positionChange().x / trackWidthPx
                                    visualValue = ((visualValue ?: startValue) + range * maxStep)
                                        .coerceIn(0f, maxStep.toFloat())
                                    updateSliderPosition(
                                        maxStep = maxStep,
                                        context = context,
                                        latestValue = latestValue,
                                        latestOnValueChange = latestOnValueChange,
                                        raw = visualValue ?: startValue
                                    )
                                    change.consume()
                                }
                            }
                        } finally {
                            // This runs on a normal lift, a cancellation or coroutine
                            // cancellation, so the knob always leaves its selected state and
                            // springs to the caller's value.
                            visualValue = null
                        }
                    }
                },
        ) {
            // The 48dp box is shifted left by half its width so that its center lies on anchorX.
            Box(
                Modifier
                    .offset { IntOffset((anchorX - with(density) { 24.dp.toPx() }).roundToInt(), 0) }
                    .align(Alignment.CenterStart)
                    .size(48.dp),
                contentAlignment = Alignment.Center
            ) {
                ComposerSliderKnob(selected = visualValue != null, color = FcColors.navigationRibbonIcon)
            }
        }
    }
}

/**
 * Draws a 20dp filled circle that springs to 1.4x scale while selected and adds a translucent
 * 16dp-radius glow behind itself. When both selected and HDR are enabled, it also draws a second
 * circle fill over the base color using scaleLuminance of HdrAccent.intensity. When animations are
 * off, the scale changes snap instead of springing.
 */
@Composable
@JvmName("ComposerSliderKnob_FNF3uiM")
internal fun ComposerSliderKnob(
    selected: Boolean,
    modifier: Modifier = Modifier,
    color: Color = FcColors.navigationRibbonIcon
) {
    val animatorsEnabled = ValueAnimator.areAnimatorsEnabled()
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.4f else 1f,
        animationSpec = if (animatorsEnabled) {
            FcMotion.springSpecWithDefaults(FcMotion.Movement.Small)
        } else {
            snap()
        },
        label = "composerKnobScale"
    )
    val glow = if (selected) 16.dp else 0.dp
    val hdrActive = selected && HdrAccent.isHdrEnabled
    HdrAccentLease(hdrActive)
    Box(
        modifier
            .size(20.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .then(
                if (selected) {
                    Modifier.drawBehind {
                        val glowPx = glow.toPx()
                        // The glow is drawn inside the graphics layer, so it is scaled by the same
                        // 1.4x as the circle.
                        drawCircle(
                            color.copy(alpha = 0.18f),
                            glowPx,
                            Offset(size.width / 2f, size.height / 2f)
                        )
                    }
                } else Modifier
            )
            .background(color, CircleShape)
            .then(
                if (hdrActive) {
                    Modifier.background(
                        scaleLuminance(HdrAccent.intensity, color),
                        CircleShape
                    )
                } else {
                    Modifier
                }
            )
    )
}

/**
 * Receives a fractional position from a drag or an accessibility action, turns it into a whole
 * step, and notifies the caller only when that step differs from the current value.
 */
fun updateSliderPosition(
    maxStep: Int,
    context: Context,
    latestValue: State<Float>,
    latestOnValueChange: State<(Float) -> Unit>,
    raw: Float
) {
    // For example, with maxStep 4, a raw value of 2.6 gives 3, -0.3 gives 0 and 5.2 gives 4.
    val snapped = raw.roundToInt().coerceIn(0, maxStep).toFloat()
    // Moves that stay within the same rounded step return early, so the callback and tick fire
    // once for each step crossed rather than on every pointer event.
    if (snapped == latestValue.value) return
    latestOnValueChange.value(snapped)
    SemanticInterfaceSounds.play(context, InterfaceSoundCue.Tick)
}
