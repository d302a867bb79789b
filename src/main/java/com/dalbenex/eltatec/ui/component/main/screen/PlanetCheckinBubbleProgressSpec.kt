/*
 * Provides planetBubbleSpring as the Float spec for the bubble's progress in a Boolean transition,
 * the same curve the alpha spec uses, with one shared companion instance.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.runtime.Composable
import com.eltatec.ui.component.main.screen.planetBubbleSpring

internal class PlanetCheckinBubbleProgressSpec {

    /**
     * The same spring is used for every segment.
     */
    @Composable
    operator fun invoke(
        segment: Transition.Segment<Boolean>
    ): FiniteAnimationSpec<Float> = planetBubbleSpring

    companion object {
        val instance = PlanetCheckinBubbleProgressSpec()
    }
}
