/*
 * Draws the voice guideline on a Canvas. A spring moves swing toward 1 while the line is active
 * and has a level, and toward 0 otherwise. While swing is above zero and system animators are
 * enabled, a linear 0-to-1 phase repeats without end. The stroke settings, level, phase and swing
 * state all go to VoiceGuidelineCanvasDrawer.
 */
package com.dalbenex.eltatec.ui.component.common.voice

import android.animation.ValueAnimator
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.ui.component.theme.FcMotion

/**
 * 音声ガイドラインを描画する。
 * [active] かつ [level] が非 null のときは、アニメーションが有効なら波形を動かす。
 */
@Composable
@JvmName("VoiceGuideline_b3UjSw0")
internal fun VoiceGuideline(
    color: Color,
    level: Float?,
    modifier: Modifier = Modifier,
    strokeWidth: Dp = VoiceGuidelineSize.regular,
    resting: VoiceGuidelineResting = VoiceGuidelineResting.Dashed,
    active: Boolean = false,
    brush: Brush = SolidColor(color)
) {
    // Reads the system setting, so turning animations off stops the wave and leaves pulse at 0.
    val respect = ValueAnimator.areAnimatorsEnabled()
    val targetBusy = if (active && level != null) 1f else 0f

    val swing = animateFloatAsState(
        targetValue = targetBusy,
        animationSpec = FcMotion.springSpecWithDefaults(movement = FcMotion.Movement.Small),
        label = "voiceGuidelineSwing"
    )
    var pulse = 0f
    // The infinite transition exists only inside this branch. It starts once swing rises above
    // zero and leaves composition when swing settles back at zero.
    if (swing.value > 0f && respect) {
        val transition = rememberInfiniteTransition("voiceGuidelineWave")
        val animation = transition.animateFloat(
            0f,
            1f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = FcMotion.scaleMillisToBpm(900.0),
                    easing = LinearEasing
                ),
                repeatMode = RepeatMode.Restart
            ),
            label = "voiceGuidelinePhase"
        )
        pulse = animation.value
    }
    Canvas(
        modifier = modifier,
        onDraw = remember(strokeWidth, level, resting, brush, swing, pulse) {
            VoiceGuidelineCanvasDrawer(strokeWidth, level, resting, brush, pulse, swing)
        }
    )
}
