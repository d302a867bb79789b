/*
 * Supplies the float animation spec for a boolean transition; the segment argument is ignored, so
 * every segment gets planetBubbleSpring.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.runtime.Composable

private object SquareMapPostBubbleProgressSpec {
    @Composable
    operator fun invoke(animateFloat: Transition.Segment<Boolean>): FiniteAnimationSpec<Float> =
        // Uses the shared planet bubble spring.
        planetBubbleSpring
}
