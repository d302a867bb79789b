/*
 * Returns one tween spec, built by FcMotion with its Medium movement defaults, for every Boolean
 * transition segment in either direction.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.runtime.Composable

import com.dalbenex.eltatec.ui.component.theme.FcMotion

object CircularTextAlphaSpecLambda {
    @Composable operator fun Transition.Segment<Boolean>.invoke(): FiniteAnimationSpec<Float> = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Medium)
}
