package com.dalbenex.eltatec.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlinx.coroutines.delay

/**
 * Settles the thumb after a drag: past 75% of the track it moves to the end and
 * fires [onUnlock] once, otherwise it springs back to the start.
 */
internal suspend fun completeSlideUnlock(
    offsetX: Animatable<Float, AnimationVector1D>,
    maxSwipePx: Float,
    onUnlock: () -> Unit,
    isUnlocked: MutableState<Boolean>,
) {
    // With maxSwipePx 400 the thumb completes from 300 on. The negated test also sends a NaN
    // offset back to start.
    if (!(offsetX.value >= 0.75f * maxSwipePx)) {
        offsetX.animateTo(0f, FcMotion.springSpecWithDefaults())
    } else {
        offsetX.animateTo(
            maxSwipePx,
            FcMotion.springSpecWithDefaults(movement = FcMotion.Movement.Small),
        )
        // onUnlock cannot fire again while the flag is true. It stays set for 700 ms, then clears.
        if (!isUnlocked.value) {
            isUnlocked.value = true
            onUnlock()
            delay(700)
            isUnlocked.value = false
        }
    }
}
