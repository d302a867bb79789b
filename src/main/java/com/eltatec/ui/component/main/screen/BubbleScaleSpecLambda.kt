/*
 * Gives every Boolean transition segment the same planetBubbleSpring spec, whichever way the state
 * is changing.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.runtime.Composable

object BubbleScaleSpecLambda {
    @Composable operator fun Transition.Segment<Boolean>.invoke(): FiniteAnimationSpec<Float> = planetBubbleSpring
}
