/*
 * Supplies a bounds transform that ignores both rects and always returns FcMotion's Medium spring
 * spec, cast to a Rect animation spec.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.ui.geometry.Rect
import com.dalbenex.eltatec.ui.component.theme.FcMotion

/** 使用 Medium 运动规格的边界变换。 */
public class MediumBoundsTransform() : BoundsTransform {
    @Suppress("UNCHECKED_CAST")
    override fun createAnimationSpec(initialBounds: Rect, targetBounds: Rect): FiniteAnimationSpec<Rect> {
        return FcMotion.springSpecWithDefaults<Rect>(FcMotion.Movement.Medium)
    }
}
