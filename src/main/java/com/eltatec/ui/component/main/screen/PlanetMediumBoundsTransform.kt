/*
 * Gives shared-bounds transitions the theme's medium movement spring, and the spec is the same
 * whatever the start and end bounds are.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.ui.geometry.Rect
import com.dalbenex.eltatec.ui.component.theme.FcMotion

class PlanetMediumBoundsTransform() : BoundsTransform {
    override fun createAnimationSpec(initialBounds: Rect, targetBounds: Rect): FiniteAnimationSpec<Rect> =
        FcMotion.springSpecWithDefaults(FcMotion.Movement.Medium)
}
