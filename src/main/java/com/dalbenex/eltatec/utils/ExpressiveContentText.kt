/*
 * Draws text either as a plain Text or, when an effect is named and presentation is not static, as
 * a Text whose drawing goes through ExpressiveTextEffectDrawer. The drawer gets glyph data, the
 * effect's duration and a shared progress state. The composable turns the effect on only while the
 * lifecycle is resumed, the text is laid out on screen, its playback page is current and
 * decorative motion is allowed. A coroutine then repeats a progress sweep from 0 to 1 with pauses
 * between runs. The trailing math helpers shape values with smoothing, a bell falloff and
 * repeatable noise.
 */
package com.dalbenex.eltatec.utils

import android.graphics.Typeface
import android.icu.text.BreakIterator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.fontFamilySimplifedChinese
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.sin

/**
 * Holds the same names that get their own duration branch below; any other name takes the 1-second
 * default.
 */
@JvmField
val expressiveEffectNames =
    setOf(
        "pollinating",
        "waltzing",
        "haunting",
        "chiming",
        "twinkling",
        "fireworks",
        "outbreak",
        "kaiju",
        "blooming",
        "flowering",
        "leafing",
        "butterfly",
        "hopping",
    )

@JvmName("ExpressiveContentText_ajvHFPo")
@Composable
fun ExpressiveContentText(
    text: String,
    effectName: String?,
    modifier: Modifier,
    style: TextStyle,
    textAlign: TextAlign?,
) {
    // In this branch no layout is captured, no lifecycle observer is added and no animation runs.
    if (effectName == null || LocalDynamicLayoutRenderContext.current.presentation.isStatic) {
        Text(
            text = text,
            modifier = modifier,
            style = style,
            textAlign = textAlign,
        )
        return
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Keyed on the lifecycle, so a new owner starts from its own current state; the observer below
    // updates it on every event.
    var isResumed by remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(lifecycle) {
        val observer =
            LifecycleEventObserver { _, _ ->
                isResumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    val playback = LocalDynamicLayoutPlaybackContext.current
    // Reset to false when the text changes; only the positioning callback sets it true, once the
    // node is attached with a nonzero width and height.
    var isVisible by remember(text) { mutableStateOf(false) }
    var textLayout by remember(text, style) { mutableStateOf<TextLayoutResult?>(null) }
    val decorativeMotionEnabled = rememberDecorativeMotionEnabled()
    // Every condition must hold; because active is a key of the LaunchedEffect and of the glyphs,
    // any one turning false restarts the loop idle and drops the glyphs.
    val active =
        isResumed && isVisible && playback.isActive && playback.page == playback.currentPage && decorativeMotionEnabled
    val boldTypeface =
        LocalFontFamilyResolver.current
            .resolve(fontFamilySimplifedChinese, FontWeight.Bold)
            .value as Typeface
    val fontFamily = style.fontFamily
    val fontWeight = style.fontWeight ?: FontWeight.Normal
    val fontStyle = style.fontStyle ?: FontStyle.Normal
    val lightTypeface =
        LocalFontFamilyResolver.current
            .resolve(fontFamily, fontWeight, fontStyle)
            .value as Typeface
    // Null before the first layout and whenever the effect is inactive; rebuilt when the layout,
    // activity or either typeface changes.
    val glyphs =
        remember(textLayout, active, boldTypeface, lightTypeface) {
            textLayout?.takeIf { active }?.let {
                EffectGlyphs(it, text, boldTypeface, lightTypeface)
            }
        }
    // Counts only grapheme clusters that contain a non-whitespace character; for example "a b"
    // counts 2, and empty or all-space text is raised to 1.
    val graphemeCount =
        remember(text) {
            val iterator = BreakIterator.getCharacterInstance()
            iterator.setText(text)
            var start = iterator.first()
            var next = iterator.next()
            var count = 0
            while (next != BreakIterator.DONE) {
                if (text.substring(start, next).any { !it.isWhitespace() }) {
                    count++
                }
                start = next
                next = iterator.next()
            }
            count.coerceAtLeast(1)
        }
    // Gives the length in seconds before tempo scaling; for example waltzing with 5 graphemes
    // gives (3 - 1) * 0.3 + 2.4 = 3.0, and chiming with 10 gives 2.5 + 1.2 = 3.7.
    val duration =
        when (effectName) {
            "pollinating" -> graphemeCount.toDouble()
            "waltzing" -> (((graphemeCount + 1) / 2).coerceAtLeast(1) - 1) * 0.3 + 2.4
            "haunting" -> graphemeCount.toDouble()
            "chiming" -> 2.5 + graphemeCount * 0.12
            "twinkling" -> 5.0 + graphemeCount * 0.1
            "fireworks" -> 3.5 + graphemeCount * 0.3
            "outbreak" -> 3.0 + graphemeCount * 0.9
            "kaiju" -> 5.0 + graphemeCount * 0.45
            "blooming" -> 6.0 + graphemeCount * 0.35
            "flowering" -> 4.35 + graphemeCount * 0.12
            "leafing" -> 4.35 + graphemeCount * 0.12
            "butterfly" -> 5.55 + graphemeCount * 0.10
            "hopping" -> HoppingEffect.sumSegments(graphemeCount)
            else -> 1.0
        }
    // Scales the duration through FcMotion in milliseconds, then turns it back into seconds for
    // the loop and the drawer.
    val durationMs = FcMotion.scaleMillisToBpm(duration * 1_000.0).toDouble()
    val durationSeconds = durationMs / 1_000.0
    // The state object itself goes to the drawer, so each draw reads the latest progress without
    // recomposing.
    val progressState = remember(text, effectName) { mutableDoubleStateOf(1.0) }
    var progress by progressState
    LaunchedEffect(text, effectName, durationSeconds, active) {
        // Reset on every restart, so progress holds at 1 while the effect is inactive.
        progress = 1.0
        if (!active) return@LaunchedEffect
        // The scaled 3-second pause runs once before the first sweep.
        val pause = FcMotion.scaleMillisToBpm(3_000.0)
        delay(pause.toLong())
        // Each run animates progress from the first frame until it reaches 1, then rests for twice the initial pause.
        while (true) {
            if (!isActive) return@LaunchedEffect
            // Progress is the seconds elapsed since this first frame divided by the duration; for
            // example 1.5 s into a 3.0 s duration gives 0.5, and the last frame may go past 1.
            val start = withFrameNanos { it }
            do {
                withFrameNanos { now ->
                    progress = (now - start) / 1_000_000_000.0 / durationSeconds
                }
            } while (progress < 1.0)
            delay(2L * pause)
        }
    }
    val presentedModifier =
        modifier
            .onGloballyPositioned { isVisible = it.isAttached && it.size.width > 0 && it.size.height > 0 }
            .drawWithContent(ExpressiveTextEffectDrawer(glyphs, active, style, durationSeconds, effectName, progressState))
    Text(
        text = text,
        modifier = presentedModifier,
        style = style,
        textAlign = textAlign,
        onTextLayout = { textLayout = it },
    )
}

// Bell-shaped falloff, 1 at 0 and approaching 0 as |x| grows.
fun gaussian(x: Double): Double = exp(-3 * x * x)

// Deterministic pseudo-random value in [0, 1) for a glyph index and seed.
fun noise(index: Int, seed: Int): Double {
    // Subtracting the floor keeps only the fractional part, which is non-negative even when the
    // sine is negative.
    val value = sin(seed * 78.233 + index * 12.9898) * 43758.5453
    return value - floor(value)
}

// Smooth step of value between edge0 and edge1.
fun smoothstepRange(value: Double, edge0: Double, edge1: Double): Double = smoothstep((value - edge0) / (edge1 - edge0))

// Smooth step of x clamped to [0, 1].
fun smoothstep(x: Double): Double {
    val t = x.coerceIn(0.0, 1.0)
    // Computes 3t² − 2t³; for example t = 0.25 gives 2.5 * 0.0625 = 0.15625 and t = 0.5 gives 0.5.
    return (3 - 2 * t) * (t * t)
}

// Rises smoothly over [riseStart, riseEnd] and falls smoothly over [fallStart, fallEnd].
fun pulse(value: Double, riseStart: Double, riseEnd: Double, fallStart: Double, fallEnd: Double): Double {
    val rise = smoothstepRange(value, riseStart, riseEnd)
    // Multiplies the rise by the inverse fall; a value between riseEnd and fallStart gives 1 * 1 =
    // 1.
    return (1 - smoothstepRange(value, fallStart, fallEnd)) * rise
}
