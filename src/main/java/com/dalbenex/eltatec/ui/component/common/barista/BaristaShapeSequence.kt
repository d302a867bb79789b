package com.dalbenex.eltatec.ui.component.common.barista

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector4D
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlin.Long
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Moves both eyes to the shapes of [mood] with an [FcMotion] Small spring using [bounce], after
 * waiting [delayMillis] when it is positive. The left eye is animated in its own child coroutine
 * while the right eye is animated here.
 */
internal suspend fun CoroutineScope.BaristaShapeSequence(
  mood: BaristaMood,
  left: Animatable<BaristaEyeShape, AnimationVector4D>,
  right: Animatable<BaristaEyeShape, AnimationVector4D>,
  delayMillis: Long,
  bounce: FcMotion.Bounce,
) {
  // Zero or negative starts the eyes at once.
  if (delayMillis > 0L) delay(delayMillis)
  // The left eye runs in a child so both eyes move together; this call returns when the right
  // eye's animation ends.
  launch {
    left.animateTo(
      targetValue = mood.left,
      animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small, bounce = bounce),
    )
  }
  right.animateTo(
    targetValue = mood.right,
    animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small, bounce = bounce),
  )
}
