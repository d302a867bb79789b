package com.dalbenex.eltatec.ui.component.common

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcRimLight

/**
 * Rim-light border whose opacity follows [rememberEntranceAccent] while [visible];
 * when not visible the rim is fully transparent.
 */
fun Modifier.entranceRimAccent(
    shape: CornerBasedShape,
    strokeWidth: Dp,
    visible: Boolean,
): Modifier = composed {
    val accent = rememberEntranceAccent(visible)
    // When not visible the accent is forced to 0, even mid-fade. The 0.5 factor caps the rim at
    // half strength, so accent 1 gives 0.5.
    val rim = FcRimLight.rimLightColor((if (visible) accent.value else 0f) * 0.5f)
    border(strokeWidth, rim, shape)
}

/**
 * Accent strength in [0,1]: jumps to 1 when [visible] turns on and animates back to 0
 * with the [movement] tween, delayed by [holdMillis]. Stays at 0 while system
 * animations are disabled. With [animateOnMount] false, an already visible first
 * composition shows no accent. A new [key] starts over.
 */
@Composable
fun rememberEntranceAccent(
    visible: Boolean = true,
    holdMillis: Int = FcMotion.stageSpacingMillis,
    movement: FcMotion.Movement = FcMotion.Movement.Medium,
    key: Any? = Unit,
    animateOnMount: Boolean = true,
): State<Float> {
    val enabled = ValueAnimator.areAnimatorsEnabled()
    val accent = remember(key) {
        // Starting at 1 here means the first frame already shows the accent, before the effect
        // runs.
        Animatable(if (visible && enabled && animateOnMount) 1f else 0f)
    }
    // Holds whether the first effect run is still to be skipped.
    val skipsFirst = remember(key) { booleanArrayOf(!animateOnMount) }
    LaunchedEffect(visible, enabled, key) {
        // With animateOnMount false, a visible first run keeps the initial 0. A hidden first run
        // still falls through and snaps to 0.
        if (skipsFirst[0]) {
            skipsFirst[0] = false
            if (visible) return@LaunchedEffect
        }
        if (!visible || !enabled) {
            accent.snapTo(0f)
            return@LaunchedEffect
        }
        // Restarting from 1 also resets a fade that is already in progress.
        accent.snapTo(1f)
        accent.animateTo(
            0f,
            FcMotion.tweenSpec(movement, if (holdMillis >= 0) holdMillis else 0),
        )
    }
    return accent.asState()
}
