/*
 * Adds a double-tap circle overlay to any element, plus a helper that splits a length into
 * patches. Double tap shows the circle there, a single tap hides it or else calls the caller's tap
 * handler, and dragging moves it. Gesture handlers write the shared target and animated center,
 * and drawing follows the animated center. While shown, semantics exposes the target.
 * buildAxisPatches works apart from the modifier.
 */
@file:JvmName("PhotoLoupeKt")

package com.dalbenex.eltatec.utils

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import kotlinx.coroutines.launch

private val photoLoupeCenterKey = SemanticsPropertyKey<Offset>("PhotoLoupeCenter")

/** Semantics key for the loupe's center. */
val PhotoLoupeCenter: SemanticsPropertyKey<Offset>
    get() = photoLoupeCenterKey

/**
 * Splits [0, extent] into up to three patches: before, inside and after a window that starts at
 * lens*-3 and is four times extent long. For extent=100 and lens=10, the window is -30..370, so
 * one patch (0,100,7.5,32.5) comes back. For lens=-10, the window starts at 30, giving
 * (0,30,0,0.5) and then (30,100,0,17.5).
 */
fun buildAxisPatches(extent: Float, lens: Float): List<LoupeAxisPatch> {
    require(extent.isFinite() && extent > 0f && lens.isFinite())
    val captureStart = lens * -3f
    val captureEnd = extent * 4f + captureStart
    // Edge patches map onto at most 0.5 at each end, and onto less when extent is smaller.
    val dest = minOf(0.5f, extent)
    val regions = buildList {
        if (captureStart > 0f) add(LoupeAxisPatch(0f, minOf(captureStart, extent), 0f, dest))
        val visibleStart = maxOf(0f, captureStart)
        val visibleEnd = minOf(extent, captureEnd)
        if (visibleEnd > visibleStart) {
            add(LoupeAxisPatch(
                visibleStart, visibleEnd,
                (visibleStart - captureStart) / 4f, (visibleEnd - captureStart) / 4f,
            ))
        }
        if (captureEnd < extent) add(LoupeAxisPatch(maxOf(0f, captureEnd), extent, extent - dest, extent))
    }
    return regions
}

@Composable
fun Modifier.photoLoupe(key: Any?, enabled: Boolean, onTap: () -> Unit): Modifier {
    // When disabled, the receiver comes back unchanged and no gesture or drawing is added.
    if (!enabled) return this
    // Keyed state resets to hidden at the origin whenever key changes.
    var shown by remember(key) { mutableStateOf(false) }
    var target by remember(key) { mutableStateOf(Offset.Zero) }
    val animatedCenter = remember(key) { Animatable(Offset.Zero, Offset.VectorConverter) }
    val scope = rememberCoroutineScope()
    val reduceMotion = !ValueAnimator.areAnimatorsEnabled()
    // Reading the animatable's value here recomposes on each animation frame, so drawing follows
    // it.
    val center = animatedCenter.value
    // The tap detector is keyed only on key, so this lets it call the latest onTap without
    // restarting.
    val currentOnTap by rememberUpdatedState(onTap)
    val density = LocalDensity.current
    val radiusPx = with(density) { 120.dp.toPx() }
    val strokePx = with(density) { 2.dp.toPx() }
    val handlePx = with(density) { 12.dp.toPx() }
    val intensity = if (SolarThemeController.activePhase.isDark) 0.125f else 0.5f
    return this
        .semantics { if (shown) this[PhotoLoupeCenter] = target }
        .pointerInput(key) {
            detectTapGestures(
                onDoubleTap = { location ->
                    target = location
                    shown = true
                    scope.launch { animatedCenter.snapTo(location) }
                },
                onTap = { if (shown) shown = false else currentOnTap() },
            )
        }
        .pointerInput(key, radiusPx, handlePx, reduceMotion) {
            awaitEachGesture {
                // The Initial pass sees the touch before the tap detector's Main pass.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                // While hidden, the gesture passes through untouched.
                if (!shown) return@awaitEachGesture
                val start = target
                // A touch outside the lens and its handle jumps the loupe there;
                // a touch on it drags the loupe by the finger's movement.
                val snaps = (down.position - start).getDistance() > radiusPx + handlePx

                fun moveTo(next: Offset) {
                    scope.launch {
                        // Only jumps animate, and only when system animators are on; drags and
                        // reduced motion snap.
                        if (snaps && !reduceMotion) {
                            animatedCenter.animateTo(next, FcMotion.springSpec(FcMotion.Movement.Small))
                        } else {
                            animatedCenter.snapTo(next)
                        }
                    }
                }

                if (snaps) {
                    target = down.position
                    moveTo(target)
                }
                do {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // A second finger ends handling and leaves multi-touch to others.
                    if (event.changes.count { it.pressed } > 1) return@awaitEachGesture
                    val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                    if (change.isConsumed) return@awaitEachGesture
                    if (change.pressed && change.position != change.previousPosition) {
                        // The same distance test as snaps keeps a jump following the finger, while
                        // a drag keeps the offset it had at touch-down.
                        target = if ((down.position - start).getDistance() > radiusPx + handlePx) {
                            change.position
                        } else {
                            start + change.position - down.position
                        }
                        moveTo(target)
                        // Consuming the move stops later handlers, such as the tap detector, from
                        // treating the drag as a tap.
                        change.consume()
                    }
                } while (event.changes.any { it.pressed })
            }
        }
        .drawWithContent {
            drawContent()
            if (!shown) return@drawWithContent
            // The fill is lighter on dark themes (alpha 0.125 versus 0.5), under a white outline.
            drawCircle(color = Color.Black.copy(alpha = intensity), radius = radiusPx, center = center)
            drawCircle(color = Color.White, radius = radiusPx, center = center, style = Stroke(width = strokePx))
        }
}
