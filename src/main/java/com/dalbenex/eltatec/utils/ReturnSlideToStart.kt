/*
 * Returns the thumb to the start, but only while the slider is not unlocked.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.theme.FcMotion

internal suspend fun returnSlideToStart(
    offsetX: Animatable<Float, AnimationVector1D>,
    isUnlocked: MutableState<Boolean>,
) {
    // The thumb stays put while unlocked, and the animation is skipped when it is already at zero.
    if (!isUnlocked.value && offsetX.value != 0f) {
        offsetX.animateTo(0f, FcMotion.springSpecWithDefaults())
    }
}
