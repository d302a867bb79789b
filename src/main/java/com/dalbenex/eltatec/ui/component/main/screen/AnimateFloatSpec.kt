/*
 * Provides a Float spring spec for an enter/exit Transition segment, callable as a composable
 * function through invoke.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable

object AnimateFloatSpec {

    @Composable
    operator fun invoke(segment: Transition.Segment<EnterExitState>): SpringSpec<Float> {
        // Compose's default spring, returned the same for every segment whatever its initial and
        // target states.
        return spring()
    }

}
