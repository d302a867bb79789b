/*
 * Drives the drag shadow's shrink progress from 0 to 1 on a small bouncy spring, pushing each
 * frame to the host view, then clears the system drag flag.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.view.View

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState

import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.eltatec.ui.component.main.screen.SquarePostDragShadowBuilder

internal suspend fun animateDragShadowAndEndSystemDrag(
    dragShadow: SquarePostDragShadowBuilder,
    dragHostView: View,
    systemDragStarted: MutableState<Boolean>,
) {
    val anim = Animatable(0f)
    anim.animateTo(
        1f,
        animationSpec = FcMotion.springSpecWithDefaults(
            movement = FcMotion.Movement.Small,
            bounce = FcMotion.Bounce.Bouncy,
        ),
    ) {
        dragShadow.shrinkProgress = value
        dragHostView.updateDragShadow(dragShadow)
    }
    // Reached only once the spring completes; a cancelled coroutine leaves the flag set.
    systemDragStarted.value = false
}
