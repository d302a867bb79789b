/*
 * Gives the bubble's alpha animation the shared planetBubbleSpring for any segment of a Boolean
 * transition, so alpha and progress follow one curve.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.runtime.Composable
import com.eltatec.ui.component.main.screen.planetBubbleSpring

/** Shared spring for bubble alpha — same curve as [PlanetCheckinBubbleProgressSpec]. */
internal class PlanetCheckinBubbleAlphaSpec {

    /**
     * Returns the same spring object on each call, whatever the segment.
     */
    @Composable
    operator fun invoke(
        segment: Transition.Segment<Boolean>
    ): FiniteAnimationSpec<Float> = planetBubbleSpring

    companion object {
        val instance = PlanetCheckinBubbleAlphaSpec()
    }
}
