/*
 * Draws one line of text in a box no wider than maxWidth, and scrolls it as a looping marquee only
 * when it overflows, scrolling is enabled, touch exploration is off, and the lifecycle is RESUMED.
 * A frame loop advances a shared offset while `moving` is true. Two copies of the text, 48dp
 * apart, are translated by that offset so the second one follows the first, and both edges are
 * faded with a gradient mask. Semantics expose the full text once as a content description.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.isActive
import androidx.compose.runtime.withFrameNanos

/** Single-line text that scrolls horizontally when it is wider than [maxWidth]. */
@Composable
@JvmName("PlanetMarkerMarquee_6a0pyJM")
fun PlanetMarkerMarquee(
    text: String,
    style: TextStyle,
    maxWidth: Dp,
    enabled: Boolean,
) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // Unconstrained single-line width in pixels, remeasured only when text, style or density
    // change; it sets the box width and the loop length.
    val natural = remember(text, style, density) {
        textMeasurer.measure(text, style, softWrap = false, maxLines = 1).size.width
    }
    // Pixel width of the laid-out box, set by onSizeChanged; it stays 0 until the first layout.
    var measuredWidth by remember { mutableIntStateOf(0) }
    var offset by remember { mutableFloatStateOf(0f) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Collecting the state recomposes when the screen leaves RESUMED, which turns `moving` off and
    // stops the frame loop.
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    val context = LocalContext.current
    val accessibilityManager =
        context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    var talkBackEnabled by remember {
        mutableStateOf(accessibilityManager.isTouchExplorationEnabled)
    }
    // The listener keeps talkBackEnabled in step with the system setting and is removed when the
    // composable leaves or the manager changes.
    DisposableEffect(accessibilityManager) {
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { enabled ->
            talkBackEnabled = enabled
        }
        accessibilityManager.addTouchExplorationStateChangeListener(listener)
        onDispose { accessibilityManager.removeTouchExplorationStateChangeListener(listener) }
    }
    // Only scroll when the text overflows by more than one pixel and nobody relies on touch exploration.
    val moving = enabled && !talkBackEnabled && lifecycleState == Lifecycle.State.RESUMED &&
        natural - measuredWidth > density.density

    // Any change of these keys cancels the loop and restarts it, and offset returns to 0, so the
    // text jumps back to its start.
    LaunchedEffect(text, style, density, measuredWidth, moving) {
        offset = 0f
        if (!moving) return@LaunchedEffect
        // The first frame time is the origin, so the offset counts from when scrolling began.
        val start = withFrameNanos { it }
        while (isActive) {
            withFrameNanos { now ->
                val distance = with(density) { 48.dp.toPx() }
                val travel = natural + distance
                // Speed is 30dp per second, wrapped by travel; at density 2 with natural 400px,
                // travel is 400 + 96 = 496px, and after 10s the offset is 600 % 496 = 104px.
                offset = ((now - start) / 1_000_000_000f * with(density) { 30.dp.toPx() }) % travel
            }
        }
    }

    // Text that fits gets its exact width, so natural minus measuredWidth stays under one density
    // unit and `moving` stays false.
    val width = with(density) { natural.toDp() }.coerceAtMost(maxWidth)
    Box(
        modifier = Modifier
            .width(width)
            .clipToBounds()
            .onSizeChanged { measuredWidth = it.width }
            .clearAndSetSemantics { contentDescription = text }
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                drawContent()
                // The Offscreen layer makes the DstIn gradient scale only this box's own pixels,
                // not what lies behind it.
                if (moving) {
                    // Fade both edges of the scrolling text.
                    val edge = (12.dp.toPx() / size.width).coerceAtMost(0.5f)
                    // The edge stop is 12dp as a fraction of the width, capped at 0.5 so the stops
                    // never cross; for example, 24px in a 200px box gives 0.12.
                    drawRect(
                        brush = Brush.horizontalGradient(
                            0f to Color.Transparent,
                            edge to Color.Black,
                            1f - edge to Color.Black,
                            1f to Color.Transparent,
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                }
            },
    ) {
        // Unbounded wrapContentWidth lets the text keep its full width inside the narrower clipped
        // box.
        Text(
            text,
            modifier = Modifier
                .wrapContentWidth(Alignment.Start, unbounded = true)
                .graphicsLayer { translationX = if (moving) -offset else 0f },
            softWrap = false,
            maxLines = 1,
            style = style,
        )
        if (moving) {
            // This copy sits one travel to the right, so when offset wraps to 0 it reaches the
            // spot where the first copy starts again, and the loop looks seamless. Its semantics
            // are cleared so the text is not announced twice.
            Text(
                text,
                modifier = Modifier
                    .wrapContentWidth(Alignment.Start, unbounded = true)
                    .graphicsLayer { translationX = natural + with(density) { 48.dp.toPx() } - offset }
                    .clearAndSetSemantics {},
                softWrap = false,
                maxLines = 1,
                style = style,
            )
        }
    }
}
