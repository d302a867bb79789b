/*
 * Supplies the Dp spring that animates the avatar's horizontal offset across a Boolean transition,
 * using the theme's medium movement and gentle bounce, and exposes one shared instance through the
 * companion.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.ui.component.theme.FcMotion

/** Spring spec for the horizontal avatar offset. */
internal class PlanetCheckinAvatarOffsetXSpec {

    /**
     * The result does not depend on segment, so both directions of the transition use the same
     * spring.
     */
    @Composable
    operator fun invoke(
        segment: Transition.Segment<Boolean>
    ): FiniteAnimationSpec<Dp> = FcMotion.springSpecWithDefaults(
        movement = FcMotion.Movement.Medium,
        bounce = FcMotion.Bounce.Gentle
    )

    companion object {
        // One shared instance that callers can pass as the spec.
        val instance = PlanetCheckinAvatarOffsetXSpec()
    }
}
