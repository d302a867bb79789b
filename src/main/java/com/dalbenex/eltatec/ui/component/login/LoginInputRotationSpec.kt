/*
 * Picks the float spring for one enter/exit transition segment: a small bouncy spring when the
 * segment moves toward Visible, and a small-movement spring with default settings for every other
 * target.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.runtime.Composable
import com.dalbenex.eltatec.ui.component.theme.FcMotion

internal class LoginInputRotationSpec {
    @Composable
    operator fun invoke(
        segment: Transition.Segment<EnterExitState>
    ): FiniteAnimationSpec<Float> {
        // A target of Visible means the content is entering. Any other target, such as PostExit,
        // takes the exit branch.
        return if (segment.targetState == EnterExitState.Visible) {
            FcMotion.smallBouncySpringSpec()
        } else {
            FcMotion.springSpecWithDefaults(FcMotion.Movement.Small)
        }
    }
}
