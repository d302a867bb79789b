/*
 * Returns the drag source scale to 1 during a drag; its spring and target match every other settle
 * function shown here.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import com.dalbenex.eltatec.ui.component.theme.FcMotion

internal suspend fun settleDragScaleOnDrag(
    dragSourceScale: Animatable<Float, AnimationVector1D>,
) {
    dragSourceScale.animateTo(1f, FcMotion.springSpecWithDefaults(movement = FcMotion.Movement.Small, bounce = FcMotion.Bounce.Bouncy))
}
