/*
 * Draws a one-line nickname that scrolls left in a loop when it is too wide for its box. The
 * text's full width is measured, and the box width is stored through onSizeChanged. An effect
 * keyed on every input resets the offset, then updates it each frame while all scroll conditions
 * hold. The offset is read inside graphicsLayer, so scrolling changes only the layer and does not
 * recompose. A second, silent copy trails the first by the text width plus 44dp, so the loop looks
 * seamless. Accessibility gets only the text as its description.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityManager.TouchExplorationStateChangeListener
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle
import kotlinx.coroutines.isActive

@Composable
fun ProfileNicknameMarquee(
    text: String,
    modifier: Modifier,
    static: Boolean = false,
    placeholder: Boolean = false,
) {
    val textStyle = textStyle(FcTextStyle.LARGE)
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // This uses the same no-wrap, one-line settings as the drawn Text, so it gives the full
    // unwrapped width in pixels.
    val width = textMeasurer.measure(text = text, style = textStyle, softWrap = false, maxLines = 1).size.width
    // The box width in pixels stays 0 until the first size change.
    var viewport by remember { mutableIntStateOf(0) }
    var offset by remember { mutableFloatStateOf(0f) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The lifecycle is collected as state, so leaving RESUMED recomposes and restarts the effect,
    // which then stops scrolling.
    val lifecycle by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()

    val appContext = LocalContext.current
    val accessibilityManager = appContext.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    // This starts from the current touch-exploration setting and is kept current by the listener
    // below.
    var spoken by remember { mutableStateOf(accessibilityManager.isTouchExplorationEnabled) }
    DisposableEffect(accessibilityManager) {
        val listener = TouchExplorationStateChangeListener { enabled ->
            spoken = enabled
        }
        accessibilityManager.addTouchExplorationStateChangeListener(listener)
        // The listener is removed when the composable leaves composition or the manager changes.
        onDispose { accessibilityManager.removeTouchExplorationStateChangeListener(listener) }
    }

    // A change to any key cancels the running loop and starts it again from offset 0.
    LaunchedEffect(
        text,
        textStyle,
        density,
        viewport,
        lifecycle,
        spoken,
        static,
        placeholder,
    ) {
        offset = 0f
        val strippedWidthPx = width
        val shouldAutoMarquee =
            !static &&
                !placeholder &&
                !spoken &&
                lifecycle == Lifecycle.State.RESUMED &&
                strippedWidthPx - viewport > with(density) { 1.dp.toPx() }
        if (!shouldAutoMarquee) return@LaunchedEffect
        // The first frame's time is the baseline, so elapsed time starts at 0.
        val startFrameNanos = withFrameNanos { it }
        while (isActive) {
            withFrameNanos { frameNanos ->
                // Scroll position is derived from the time elapsed since the first frame
                val elapsedSec = (frameNanos - startFrameNanos) / 1_000_000_000f
                val cycleWidthPx = strippedWidthPx + with(density) { 44.dp.toPx() }
                // This advances one cycle per second. With a 200px text at density 2, the cycle is
                // 288px, and at 1.5s the offset is 432 % 288 = 144.
                offset = (elapsedSec * cycleWidthPx) % cycleWidthPx
            }
        }
    }

    // This repeats the effect's condition during composition to decide whether the trailing copy
    // is drawn.
    val needsMarquee =
        !static &&
            !placeholder &&
            !spoken &&
            lifecycle == Lifecycle.State.RESUMED &&
            width - viewport > with(density) { 1.dp.toPx() }

    val fillColor = MaterialTheme.colorScheme.onSurface
    val placeholderSweepColor = fillColor.copy(alpha = 0.125f)

    Box(
        modifier = modifier
            .clipToBounds()
            .onSizeChanged { viewport = it.width }
            .clearAndSetSemantics {
                // Child semantics are cleared, so the text is announced once, only as this
                // description.
                contentDescription = text
            },
    ) {
        // The unbounded width lets the text run past the box, which clips it.
        Text(
            text = text,
            color = fillColor,
            style = textStyle,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier
                .wrapContentWidth(align = Alignment.Start, unbounded = true)
                .graphicsLayer {
                    translationX = -offset
                }
                .drawWithContent {
                    drawContent()
                    // Only placeholders get the overlay.
                    if (!placeholder) return@drawWithContent
                    // SrcAtop paints only over pixels already drawn, so only the glyphs are
                    // tinted.
                    drawRect(
                        color = placeholderSweepColor,
                        topLeft = Offset.Zero,
                        size = size,
                        blendMode = BlendMode.SrcAtop,
                    )
                },
        )
        if (needsMarquee) {
            // This copy's semantics are cleared so the text is not read twice.
            Text(
                text = text,
                color = fillColor,
                style = textStyle,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier
                    .wrapContentWidth(align = Alignment.Start, unbounded = true)
                    .graphicsLayer {
                        // This copy starts one cycle to the right of the first. When the offset
                        // nears the cycle (288 in the example), it reaches 0, where the first copy
                        // restarts.
                        translationX = (width + with(density) { 44.dp.toPx() }) - offset
                    }
                    .clearAndSetSemantics { },
            )
        }
    }
}
