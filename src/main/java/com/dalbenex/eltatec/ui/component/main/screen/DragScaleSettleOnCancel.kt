/*
 * Returns the drag source scale to 1 on cancel, with the same small bouncy spring as the lift and
 * the other settle functions.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import com.dalbenex.eltatec.ui.component.theme.FcMotion

internal suspend fun settleDragScaleOnCancel(
    dragSourceScale: Animatable<Float, AnimationVector1D>,
) {
    dragSourceScale.animateTo(1f, FcMotion.springSpecWithDefaults(movement = FcMotion.Movement.Small, bounce = FcMotion.Bounce.Bouncy))
}
