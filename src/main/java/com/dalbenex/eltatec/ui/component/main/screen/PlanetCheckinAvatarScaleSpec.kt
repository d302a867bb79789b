/*
 * Supplies the Float spring for the avatar's scale across a Boolean transition. It uses the same
 * medium movement and gentle bounce as the offset spec, so scale and offset move together.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.runtime.Composable
import com.dalbenex.eltatec.ui.component.theme.FcMotion

/** Spring spec for the avatar scale, with the same motion as [PlanetCheckinAvatarOffsetXSpec]. */
internal class PlanetCheckinAvatarScaleSpec {

    /**
     * Ignores segment, so entering and leaving share one spring.
     */
    @Composable
    operator fun invoke(
        segment: Transition.Segment<Boolean>
    ): FiniteAnimationSpec<Float> = FcMotion.springSpecWithDefaults(
        movement = FcMotion.Movement.Medium,
        bounce = FcMotion.Bounce.Gentle
    )

    companion object {
        // One shared instance for callers to pass.
        val instance = PlanetCheckinAvatarScaleSpec()
    }
}
