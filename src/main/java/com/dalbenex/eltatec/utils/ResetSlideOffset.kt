/*
 * Springs the slider thumb back to offset zero using the theme's default spring.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.dalbenex.eltatec.ui.component.theme.FcMotion

internal suspend fun resetSlideOffset(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(0f, FcMotion.springSpecWithDefaults())
}
