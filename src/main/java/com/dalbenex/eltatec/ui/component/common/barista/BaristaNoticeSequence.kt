package com.dalbenex.eltatec.ui.component.common.barista

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.runtime.MutableIntState
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Notice animation: the [sparkle] grows in over an [FcMotion] Small tween and, unless
 * [reduceMotion] is set, [sparkleTurn] turns a further 180° over a Large tween.
 *
 * After a Small movement's duration, if [current] is still the live [generation] and the barista
 * isn't speaking, the sparkle fades back out over a Medium tween; if that still holds afterwards,
 * the eyes settle to [BaristaMood.HAPPY].
 */
internal suspend fun CoroutineScope.BaristaNoticeSequence(
  reduceMotion: Boolean,
  current: Int,
  sparkle: Animatable<Float, AnimationVector1D>,
  sparkleTurn: Animatable<Float, AnimationVector1D>,
  generation: MutableIntState,
  scope: CoroutineScope,
  right: Animatable<BaristaEyeShape, AnimationVector4D>,
  left: Animatable<BaristaEyeShape, AnimationVector4D>,
) {
  // Launched so the grow-in runs alongside the turn and the delay below instead of holding them
  // up.
  launch {
    sparkle.animateTo(
      targetValue = 1f,
      animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small),
    )
  }
  if (!reduceMotion) {
    launch {
      val additionalFlip = 180f
      // The target is relative to the current angle, so each notice adds 180°, e.g. 180 becomes
      // 360.
      sparkleTurn.animateTo(
        targetValue = sparkleTurn.value + additionalFlip,
        animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Large),
      )
    }
  }
  // The wait is only a Small duration, so the Large turn may still be running when the fade
  // starts.
  delay(FcMotion.smallMovementDurationMillis.toLong())
  // A newer notice has bumped the generation; returning leaves its animations untouched.
  if (current != generation.intValue) return
  if (BaristaSpeaker.isSpeaking) return
  sparkle.animateTo(
    targetValue = 0f,
    animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Medium),
  )
  // Checked again because the fade suspends, and a newer notice or speech can start meanwhile.
  if (current == generation.intValue && !BaristaSpeaker.isSpeaking) {
    animateShape(right = right, left = left, scope = scope, mood = BaristaMood.HAPPY)
  }
}
