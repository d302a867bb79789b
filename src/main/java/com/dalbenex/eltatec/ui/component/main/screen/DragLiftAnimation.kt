/*
 * Springs the drag source up to 1.04 scale, then records the pointer position and marks the lift
 * ready.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.dalbenex.eltatec.ui.component.theme.FcMotion

internal suspend fun animateDragLift(
    dragSourceScale: Animatable<Float, AnimationVector1D>,
    latestDragPointerPosition: MutableState<Offset>,
    dragActivationOrigin: MutableState<Offset>,
    dragLiftReady: MutableState<Boolean>,
) {
    dragSourceScale.animateTo(1.04f, FcMotion.springSpecWithDefaults(movement = FcMotion.Movement.Small, bounce = FcMotion.Bounce.Bouncy))
    // Taken after the spring finishes, so the origin is the pointer's latest position, not where
    // the long press began.
    dragActivationOrigin.value = latestDragPointerPosition.value
    dragLiftReady.value = true
}
