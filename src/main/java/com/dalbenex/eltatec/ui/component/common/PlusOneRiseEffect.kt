/*
 * Plays a one-shot floating reward animation: a rising "+1" label or, when celebrate is set, three
 * pink symbols that fan out upward with a haptic pulse. A single Animatable runs from 0 to 1
 * inside a LaunchedEffect. Each graphicsLayer block maps that progress to offset, scale, rotation
 * and alpha. onFinished is invoked once the run completes, so callers can remove the effect.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.warmAccent
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.performHaptic

@Composable
fun PlusOneRiseEffect(
    key: Int,
    celebrate: Boolean = false,
    onFinished: () -> Unit,
) {
    // Keyed on key and celebrate, so a new value starts again from 0 instead of reusing an
    // Animatable already at 1.
    val animation = remember(key, celebrate) { Animatable(0f) }
    val context = LocalContext.current

    // A key change cancels the running coroutine, so an interrupted run never reaches onFinished.
    LaunchedEffect(key, celebrate) {
        if (celebrate) {
            performHaptic(context, FcHapticFeedback.Celebration)
        }
        animation.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = if (celebrate) 880 else 720,
                easing = FastOutSlowInEasing,
            ),
        )
        onFinished()
    }

    if (celebrate) {
        Box(contentAlignment = Alignment.TopStart) {
            listOf("♥", "✦", "♥").forEachIndexed { index, symbol ->
                Text(
                    text = symbol,
                    color = Color(0xFFFF5C8A),
                    style = FcTextStyle.LARGE.textStyle()
                        .copy(fontWeight = FcFontWeight.bold),
                    modifier = Modifier.graphicsLayer {
                        val progress = animation.value
                        // Lanes -1, 0 and 1 send the symbols left, straight up and right.
                        val lane = index - 1
                        // Staggered per symbol: at progress 0.5, index 2 gives 0.675 - 0.28 =
                        // 0.395, and the sine sway peaks at 0.5.
                        val waveProgress = ((progress * 1.35f) - (index * 0.14f)).coerceIn(0f, 1f)
                        translationX = 8.dp.toPx() +
                            (lane * 16.dp.toPx() * progress) +
                            (kotlin.math.sin(waveProgress * Math.PI.toFloat()) * 7.dp.toPx())
                        // Later symbols rise farther: at progress 1, index 2 sits 20dp up.
                        translationY = (-10).dp.toPx() * progress - (index * 5.dp.toPx() * progress)
                        scaleX = 0.86f + (0.9f * progress)
                        scaleY = 0.86f + (0.9f * progress)
                        // The tilt is fixed, not animated: 1, -10 and 19 degrees for indices 0 to
                        // 2.
                        rotationZ = lane * 9f + if (index % 2 == 0) 10f else -10f
                        // Fades in over the first 14%, holds, then fades out; at progress 0.85
                        // alpha is 0.5.
                        alpha = when {
                            progress < 0.14f -> progress / 0.14f
                            progress < 0.70f -> 1f
                            else -> 1f - ((progress - 0.70f) / 0.30f)
                        }
                    },
                )
            }
        }
    } else {
        val warmAccent = MaterialTheme.colorScheme.warmAccent

        Text(
            text = "+1",
            color = warmAccent,
            style = FcTextStyle.LARGE.textStyle()
                .copy(fontWeight = FcFontWeight.bold),
            modifier = Modifier.graphicsLayer {
                val progress = animation.value
                translationY = (-18).dp.toPx() * progress
                scaleX = 0.82f + 0.32f * progress
                scaleY = 0.82f + 0.32f * progress
                // Holds longer than the celebration variant; at progress 0.91 alpha is 0.5.
                alpha = when {
                    progress < 0.14f -> progress / 0.14f
                    progress < 0.82f -> 1f
                    else -> 1f - ((progress - 0.82f) / 0.18f)
                }
            },
        )
    }
}
