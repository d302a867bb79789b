/*
 * Shows a header label that, in the fixed preview, scrolls sideways like a ticker when its
 * single-line text is wider than the space it gets. Other presentations, and any screen with touch
 * exploration on, get ordinary wrapping text instead. The composable follows accessibility and
 * lifecycle state and measures the text. It then runs a per-frame loop that writes one shared
 * offset, which both drawn copies read. headlineScrollOffset turns elapsed time into that offset.
 */
package com.dalbenex.eltatec.utils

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
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.isActive

@Composable
internal fun DynamicLayoutHeaderLabel(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier
) {
    val renderContext = LocalDynamicLayoutRenderContext.current

    // Static presentations skip all listeners and measuring; fixed ones are capped at two lines,
    // others are unlimited.
    if (renderContext.presentation.isStatic) {
        Text(
            text = text,
            modifier = modifier,
            style = style,
            maxLines = if (!renderContext.presentation.isFixed) Int.MAX_VALUE else 2
        )
        return
    }

    val density = LocalDensity.current
    val context = LocalContext.current
    val accessibilityManager =
        context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    // The initial value is read from the manager, the listener registered below keeps it current,
    // and a different manager gets fresh state.
    val touchExplorationEnabledState = remember(accessibilityManager) {
        mutableStateOf(accessibilityManager.isTouchExplorationEnabled)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val resumedState = remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }

    DisposableEffect(accessibilityManager, lifecycle) {
        val touchExplorationListener =
            AccessibilityManager.TouchExplorationStateChangeListener { isEnabled ->
                touchExplorationEnabledState.value = isEnabled
            }
        accessibilityManager.addTouchExplorationStateChangeListener(touchExplorationListener)

        val lifecycleObserver = LifecycleEventObserver { _, _ ->
            resumedState.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(lifecycleObserver)
        // The state may have changed between remember and this effect running, so it is read once
        // more after the observer is added instead of waiting for the next event.
        resumedState.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

        // Removing both here means a key change or leaving composition leaves nothing registered
        // on the old manager or lifecycle.
        onDispose {
            accessibilityManager.removeTouchExplorationStateChangeListener(touchExplorationListener)
            lifecycle.removeObserver(lifecycleObserver)
        }
    }
    val playbackContext = LocalDynamicLayoutPlaybackContext.current

    // Scrolling is only used for the fixed preview and never while touch exploration is on
    if (
        renderContext.presentation != DynamicLayoutPresentation.FixedPreview ||
        touchExplorationEnabledState.value
    ) {
        Text(
            text = text,
            modifier = modifier,
            style = style,
            maxLines = if (!renderContext.presentation.isFixed) Int.MAX_VALUE else 2
        )
        return
    }

    val textMeasurer = rememberTextMeasurer()
    // Measured on one line without wrapping, so this is the full track length that the wrap period
    // and the trailing copy offset rely on.
    val textWidth = textMeasurer.measure(
        text = AnnotatedString(text),
        style = style,
        maxLines = 1,
        softWrap = false
    ).size.width
    // Set by onSizeChanged after layout; on the first composition it is 0, so overflow briefly
    // equals the whole text width until the real size arrives and the effect restarts.
    val containerWidthPx = remember { mutableIntStateOf(0) }
    val scrollOffsetPx = remember { mutableFloatStateOf(0f) }

    // Example: 300px of text in a 240px box gives 60px overflow; at density 2 that is 30dp, above
    // the 1dp threshold, so the label scrolls.
    val overflowPx = (textWidth - containerWidthPx.intValue).coerceAtLeast(0)
    val overflowDp = with(density) { overflowPx.toDp().value }

    // Any key change cancels the running loop and starts over, so a new page, a pause or a resize
    // restarts the scroll from offset 0.
    LaunchedEffect(
        text,
        style,
        density,
        overflowDp,
        resumedState.value,
        playbackContext.isActive,
        playbackContext.page,
        playbackContext.currentPage
    ) {
        scrollOffsetPx.floatValue = 0f
        // The loop runs only while the screen is resumed, playback is active on this label's page,
        // and the text overflows by more than 1dp; otherwise the offset stays at 0.
        if (!resumedState.value) return@LaunchedEffect
        if (!playbackContext.isActive || playbackContext.page != playbackContext.currentPage) return@LaunchedEffect
        if (overflowDp <= 1f) return@LaunchedEffect

        // The first frame's time is the zero point, so elapsed time starts at 0 and the text
        // starts unshifted.
        val startFrame = withFrameNanos { it }
        while (isActive) {
            withFrameNanos { frameTimeNanos ->
                val elapsedSeconds = (frameTimeNanos - startFrame) / 1_000_000_000.0
                val textWidthDp = with(density) { textWidth.toDp().value }
                scrollOffsetPx.floatValue = with(density) {
                    // The width goes in as dp and the result is treated as dp before converting to
                    // pixels.
                    headlineScrollOffset(elapsedSeconds, textWidthDp).dp.toPx()
                }
            }
        }
    }

    // Repeats the effect's conditions, so the fade and the trailing copy appear only while the
    // loop is moving the text.
    val shouldScroll = resumedState.value &&
        playbackContext.isActive &&
        playbackContext.page == playbackContext.currentPage &&
        overflowDp > 1f

    // The width modifier asks for the full text width, but a narrower parent constraint shrinks
    // it. That measured width is what onSizeChanged reports and what the overflow is computed
    // from.
    Box(
        modifier = modifier
            .width(with(density) { textWidth.toDp() })
            .clipToBounds()
            .graphicsLayer {
                // Offscreen compositing makes the DstIn rectangle mask only this label's pixels,
                // not what lies behind it.
                compositingStrategy = CompositingStrategy.Offscreen
            }.drawWithContent {
                drawContent()
                // Fade out both edges of the track while it scrolls
                if (shouldScroll && size.width > 0f) {
                    val fadeWidth = with(density) { 12.dp.toPx() }
                    // Example: a 200px box at density 2 has 24px fades, so the fraction is 0.12;
                    // the 0.5 cap keeps the gradient stops in order on very narrow boxes.
                    val fadeFraction = (fadeWidth / size.width).coerceIn(0f, 0.5f)
                    drawRect(
                        brush = Brush.horizontalGradient(
                            0f to Color.Transparent,
                            fadeFraction to Color.Black,
                            1f - fadeFraction to Color.Black,
                            1f to Color.Transparent
                        ),
                        blendMode = BlendMode.DstIn
                    )
                }
            }.onSizeChanged { size: IntSize -> containerWidthPx.intValue = size.width }
            .clearAndSetSemantics {
                // The box exposes the text once, however many copies are drawn.
                contentDescription = text
            }
    ) {
        Text(
            text = text,
            modifier = Modifier
                .wrapContentWidth(align = Alignment.Start, unbounded = true)
                .graphicsLayer {
                    clip = false
                    // Reading the offset inside the layer block lets each frame update the layer
                    // without recomposing the Text.
                    translationX = scrollOffsetPx.floatValue
                },
            style = style,
            softWrap = false,
            maxLines = 1
        )
        if (shouldScroll) {
            // Trailing copy that follows the first one after the gap
            Text(
                text = text,
                modifier = Modifier
                    .wrapContentWidth(align = Alignment.Start, unbounded = true)
                    .graphicsLayer {
                        clip = false
                        // This copy sits one text width plus the gap behind the first. When the
                        // offset wraps from minus that distance back to 0, it stands exactly where
                        // the first copy restarts, so the jump is hidden.
                        translationX = scrollOffsetPx.floatValue + textWidth +
                            with(density) { HeadlineTrackGapPx.dp.toPx() }
                    }.clearAndSetSemantics {},
                style = style,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

// Offset of the scrolling headline after the given time; wraps around once text and gap have passed
fun headlineScrollOffset(elapsedSeconds: Double, textWidth: Float): Float {
    // A non-finite or non-positive width, or a non-finite time, returns 0, so the modulo below
    // never gets a zero divisor or NaN.
    if (textWidth.isInfinite() || textWidth.isNaN() || textWidth <= 0f ||
        elapsedSeconds.isInfinite() || elapsedSeconds.isNaN()
    ) {
        return 0f
    }
    // Evaluates as -((elapsed × 24) % (width + 32)), a value in (-(width + 32), 0]. Example: with
    // width 100, 5 s gives -120, and 6 s gives 144 % 132 = 12, so -12. Negative times count as 0.
    return (0.0 - elapsedSeconds.coerceAtLeast(0.0) * HeadlineScrollSpeedPxPerSecond / 1.0 %
        (textWidth + HeadlineTrackGapPx)).toFloat()
}

/**
 * Distance per second, in the same units as the width passed to headlineScrollOffset.
 */
private const val HeadlineScrollSpeedPxPerSecond = 24.0
/**
 * Space between the end of one copy and the start of the next; it is also part of the wrap period.
 */
private const val HeadlineTrackGapPx = 32
