/*
 * Supplies Compose modifiers for two effects: a staggered entrance, where each item fades, slides
 * up and grows into place after a delay that grows with its index, and scroll-edge transitions,
 * where items shrink, fade and shift as they cross a container's edges. For the entrance,
 * rememberStaggeredAppearanceReveal produces a flag that turns true one frame after first
 * composition, and staggeredAppearance animates toward that flag. For the edges,
 * verticalScrollTransitionViewport writes the container's window bounds and insets into a shared
 * VerticalScrollTransitionViewport. Each item's edge modifier then reads those values in its
 * graphics layer, compares them with its own bounds through visibleFraction, and maps the signed
 * result to scale, alpha, offset and transform origin.
 */
package com.dalbenex.eltatec.ui.component.common

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlin.math.abs
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun rememberVerticalScrollTransitionViewport(): VerticalScrollTransitionViewport =
    remember { VerticalScrollTransitionViewport() }

@Composable
fun rememberStaggeredAppearanceReveal(
    enabled: Boolean = true,
    key: Any? = Unit
): Boolean {
    // The flag is keyed on key, so a new key starts hidden again; starting at !enabled means a
    // disabled reveal shows at once, with no frame wait.
    val revealed = remember(key) { mutableStateOf(!enabled) }
    LaunchedEffect(enabled, key) {
        if (!enabled) {
            revealed.value = true
            return@LaunchedEffect
        }
        // Only a still-hidden flag waits a frame; once true, a restart of the effect leaves it
        // true.
        if (!revealed.value) {
            // Wait one frame so the hidden state is drawn before revealing.
            withFrameNanos { }
            revealed.value = true
        }
    }
    return revealed.value
}

fun Modifier.staggeredAppearance(
    revealed: Boolean,
    staggerIndex: Int,
    staggerDelayPerItem: Double = 82.5,
    translationDistance: Dp = 20.dp,
    maxStaggerDelayMillis: Int = Int.MAX_VALUE,
    animationSpec: FiniteAnimationSpec<Float> = FcMotion.springSpecWithDefaults()
): Modifier = composed {
    // Both values start at their end state when already revealed on first composition, so such
    // items appear without animating.
    val progress = remember { Animatable(if (revealed) 1f else 0f) }
    val opacity = remember { Animatable(if (revealed) 1f else 0f) }
    // Negative index or per-item delay clamp to 0, for example index 3 at 82.5 gives 247.5, which
    // is passed through scaleMillisToBpm and then capped at a non-negative maxStaggerDelayMillis.
    val rawDelay = staggerIndex.coerceAtLeast(0).toDouble() * staggerDelayPerItem.coerceAtLeast(0.0)
    val staggerDelayMillis = FcMotion.scaleMillisToBpm(rawDelay)
        .coerceAtMost(maxStaggerDelayMillis.coerceAtLeast(0))

    LaunchedEffect(revealed) {
        if (!revealed) {
            // Hiding snaps rather than animating, so the next reveal plays from the start.
            progress.snapTo(0f)
            opacity.snapTo(0f)
            return@LaunchedEffect
        }
        // When the system has animators turned off, jump straight to the end state.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            progress.snapTo(1f)
            opacity.snapTo(1f)
            return@LaunchedEffect
        }
        // Skips the stagger delay when both values already sit at 1.
        if (progress.value >= 1f && opacity.value >= 1f) return@LaunchedEffect
        delay(staggerDelayMillis.toLong())
        // coroutineScope waits for both launches; opacity uses a tween while motion uses
        // animationSpec, so they run together with separate timings.
        coroutineScope {
            launch { opacity.animateTo(1f, FcMotion.tweenSpecWithDefaults()) }
            launch { progress.animateTo(1f, animationSpec) }
        }
    }

    val translationY = with(LocalDensity.current) { translationDistance.toPx() }
    return@composed graphicsLayer {
        this.alpha = opacity.value
        // At progress 0 the item sits translationDistance lower at scale 0.96; at 0.5 it is half
        // that distance lower at scale 0.98; at 1 it has no offset and scale 1.
        this.translationY = translationY * (1f - progress.value)
        val scale = 0.96f + 0.04f * progress.value
        this.scaleX = scale
        this.scaleY = scale
    }
}

fun Modifier.verticalScrollTransitionViewport(
    viewport: VerticalScrollTransitionViewport,
    topInset: Dp = 0.dp,
    bottomInset: Dp = 0.dp
): Modifier = composed {
    val topInsetPx = with(LocalDensity.current) { topInset.toPx() }
    val bottomInsetPx = with(LocalDensity.current) { bottomInset.toPx() }

    // Published after each successful composition so every item's graphics layer reads the current
    // insets.
    SideEffect {
        viewport.topInsetPx = topInsetPx
        viewport.bottomInsetPx = bottomInsetPx
    }

    return@composed onGloballyPositioned { coordinates ->
        viewport.measuredBoundsInRoot = coordinates.boundsInWindow()
    }
}

fun Modifier.Companion.horizontalScrollEdgeTransition(
    viewport: VerticalScrollTransitionViewport,
    minimumScale: Float,
    edgeInset: Dp,
    scaleAnchor: VerticalScrollTransitionAnchor
): Modifier = scrollEdgeTransition(
    isHorizontal = true,
    viewport = viewport,
    minimumScale = minimumScale,
    edgeInset = edgeInset,
    minimumAlpha = 0f,
    edgeThresholdFraction = 0f,
    scaleAnchor = scaleAnchor
)

fun Modifier.verticalScrollEdgeTransition(
    viewport: VerticalScrollTransitionViewport,
    minimumScale: Float = 1f,
    minimumAlpha: Float = 0f,
    edgeThresholdFraction: Float = 0f,
    scaleAnchor: VerticalScrollTransitionAnchor = VerticalScrollTransitionAnchor.Center,
    edgeInset: Dp = 0.dp
): Modifier = scrollEdgeTransition(
    isHorizontal = false,
    viewport = viewport,
    minimumScale = minimumScale,
    edgeInset = edgeInset,
    minimumAlpha = minimumAlpha,
    edgeThresholdFraction = edgeThresholdFraction,
    scaleAnchor = scaleAnchor
)

private fun Modifier.scrollEdgeTransition(
    isHorizontal: Boolean,
    viewport: VerticalScrollTransitionViewport,
    minimumScale: Float,
    edgeInset: Dp,
    minimumAlpha: Float,
    edgeThresholdFraction: Float,
    scaleAnchor: VerticalScrollTransitionAnchor
): Modifier = composed {
    // Held in state so the graphicsLayer block, which reads it, redraws when the item moves.
    val bounds = remember { mutableStateOf(Rect.Zero) }

    onGloballyPositioned { coordinates ->
        bounds.value = coordinates.boundsInWindow()
    }.graphicsLayer {
        val itemBounds = bounds.value
        val layoutBounds = viewport.measuredBoundsInRoot
        // The insets shrink the viewport, so items count as leaving once they pass inside those
        // bands.
        val viewportBounds = Rect(
            left = layoutBounds.left,
            top = layoutBounds.top + viewport.topInsetPx,
            right = layoutBounds.right,
            bottom = layoutBounds.bottom - viewport.bottomInsetPx
        )
        // Horizontal transitions reuse the vertical calculation on swapped axes.
        val edgeProgress = if (isHorizontal) {
            // Building Rect(top, left, bottom, right) swaps x and y, so the vertical math measures
            // horizontal overlap.
            visibleFraction(
                Rect(itemBounds.top, itemBounds.left, itemBounds.bottom, itemBounds.right),
                Rect(viewportBounds.top, viewportBounds.left, viewportBounds.bottom, viewportBounds.right)
            )
        } else {
            visibleFraction(itemBounds, viewportBounds)
        }
        // Progress at or below the threshold counts as 0: with a threshold of 0.2, -0.15 gives 0
        // but -0.5 gives 0.5.
        val amount = abs(edgeProgress).let { if (it <= edgeThresholdFraction) 0f else it }

        // For example, minimumScale 0.9 and amount 0.5 give scale 0.95; with minimumAlpha 0 the
        // alpha becomes 0.5.
        val scale = 1f - (1f - minimumScale) * amount
        scaleX = scale
        scaleY = scale
        alpha = 1f - (1f - minimumAlpha) * amount
        // The offset keeps edgeProgress's sign, so the item shifts toward the edge it is leaving.
        val offset = edgeInset.toPx() * edgeProgress
        if (isHorizontal) translationX = offset else translationY = offset
        // A non-center anchor pins the item's inner side: leaving past the top or left (negative
        // progress) puts the origin at the far side, 1f.
        transformOrigin = if (scaleAnchor == VerticalScrollTransitionAnchor.Center) {
            TransformOrigin.Center
        } else if (isHorizontal) {
            TransformOrigin(if (edgeProgress < 0f) 1f else 0f, 0.5f)
        } else {
            TransformOrigin(0.5f, if (edgeProgress < 0f) 1f else 0f)
        }
    }
}

/**
 * Signed progress of an item leaving the viewport: negative past the top edge,
 * positive past the bottom edge, 0 while fully inside or spanning both edges.
 */
fun visibleFraction(itemBounds: Rect, viewportBounds: Rect): Float {
    if (
        itemBounds.width <= 0f ||
        itemBounds.height <= 0f ||
        viewportBounds.width <= 0f ||
        viewportBounds.height <= 0f
    ) return 0f

    // Dividing by the smaller height lets an item taller than the viewport reach full progress as
    // its visible part shrinks toward zero.
    val referenceHeight = minOf(itemBounds.height, viewportBounds.height)
    return when {
        // Fully past the top edge gives -1, the most negative value.
        itemBounds.bottom <= viewportBounds.top -> -1f
        itemBounds.top < viewportBounds.top && itemBounds.bottom >= viewportBounds.bottom -> 0f
        itemBounds.top < viewportBounds.top -> {
            // With the viewport top at 100 and an item spanning 60 to 160 with height 100, visible
            // is 0.6, so the result is -0.4.
            val visible = (itemBounds.bottom - viewportBounds.top) / referenceHeight
            -(1f - visible).coerceIn(0f, 1f)
        }
        // Fully past the bottom edge gives 1.
        itemBounds.top >= viewportBounds.bottom -> 1f
        itemBounds.bottom > viewportBounds.bottom -> {
            // The bottom-edge case mirrors the top: an item spanning 450 to 550 against a bottom
            // at 500, with height 100, gives visible 0.5 and result 0.5.
            val visible = (viewportBounds.bottom - itemBounds.top) / referenceHeight
            (1f - visible).coerceIn(0f, 1f)
        }
        else -> 0f
    }
}
