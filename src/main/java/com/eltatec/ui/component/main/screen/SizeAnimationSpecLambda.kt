package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.ui.unit.IntSize
import com.dalbenex.eltatec.ui.component.theme.FcMotion

/**
 * Size spec of a SizeTransform, chosen by kind: 1 springs at the Medium pace of its fade, 6 tweens
 * at the Small pace of its fade. The sizes themselves are not read.
 */
class SizeAnimationSpecLambda(private val kind: Int) : (IntSize, IntSize) -> FiniteAnimationSpec<IntSize> {
    override fun invoke(initialSize: IntSize, targetSize: IntSize): FiniteAnimationSpec<IntSize> =
        when (kind) {
            1 -> FcMotion.springSpecWithDefaults(FcMotion.Movement.Medium)
            else -> FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small)
        }
}
