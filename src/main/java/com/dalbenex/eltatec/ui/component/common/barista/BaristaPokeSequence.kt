package com.dalbenex.eltatec.ui.component.common.barista

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A poke's animation: half a Small movement after the tap, the eyes change to the [reaction] mood;
 * once that shape change has finished, and if [current] is still the live [generation], the eyes
 * are handed back to [rest] after a Large movement's duration.
 */
internal suspend fun BaristaPokeSequence(
  current: Int,
  reaction: BaristaMood,
  generation: MutableIntState,
  scope: CoroutineScope,
  right: Animatable<BaristaEyeShape, AnimationVector4D>,
  left: Animatable<BaristaEyeShape, AnimationVector4D>,
  listening: MutableState<Boolean>,
  menuOpen: MutableState<Boolean>,
  talking: MutableState<Boolean>,
  awake: MutableState<Boolean>,
  sentenceOpen: MutableState<Boolean>,
) {
  // Integer halving rounds down, e.g. a 251 ms duration gives 125 ms.
  val pokeReactionDelay = (FcMotion.smallMovementDurationMillis.toLong() / 2L)
  delay(pokeReactionDelay)
  // A newer event has bumped the generation, so this poke stops before touching the eyes.
  if (current != generation.intValue) return
  val completable =
    animateShape(
      right = right,
      left = left,
      scope = scope,
      mood = reaction,
    )
  // Waiting here makes the hand-back delay count from the finished reaction shape, not from the
  // tap.
  completable.join()
  // Checked again because join suspends and the generation may change meanwhile.
  if (current == generation.intValue) {
    rest(
      listening = listening,
      menuOpen = menuOpen,
      scope = scope,
      right = right,
      left = left,
      talking = talking,
      awake = awake,
      generation = generation,
      sentenceOpen = sentenceOpen,
      delayMillis = FcMotion.largeMovementDurationMillis,
    )
  }
}

/** Turns both eyes to [mood]; the returned job completes once both have settled. */
internal fun animateShape(
  right: Animatable<BaristaEyeShape, AnimationVector4D>,
  left: Animatable<BaristaEyeShape, AnimationVector4D>,
  scope: CoroutineScope,
  mood: BaristaMood,
  bounce: FcMotion.Bounce = FcMotion.Bounce.Gentle,
): Job = scope.launch {
  launch { right.animateTo(mood.right, FcMotion.springSpecWithDefaults(FcMotion.Movement.Small, bounce)) }
  left.animateTo(mood.left, FcMotion.springSpecWithDefaults(FcMotion.Movement.Small, bounce))
}

/** Lets the face fall asleep after [delayMillis], unless a newer event, an open menu or speech keeps it awake. */
internal fun rest(
  listening: MutableState<Boolean>,
  menuOpen: MutableState<Boolean>,
  scope: CoroutineScope,
  right: Animatable<BaristaEyeShape, AnimationVector4D>,
  left: Animatable<BaristaEyeShape, AnimationVector4D>,
  talking: MutableState<Boolean>,
  awake: MutableState<Boolean>,
  generation: MutableIntState,
  sentenceOpen: MutableState<Boolean>,
  delayMillis: Int,
) {
  val current = ++generation.intValue
  if (delayMillis == 0) listening.value = false
  scope.launch {
    delay(delayMillis.toLong())
    if (current != generation.intValue || menuOpen.value || BaristaSpeaker.isSpeaking) return@launch
    talking.value = false
    animateShape(right, left, scope, BaristaMood.SLEEPY, FcMotion.Bounce.None).join()
    if (current == generation.intValue && !menuOpen.value && !BaristaSpeaker.isSpeaking) {
      awake.value = false
      listening.value = false
      sentenceOpen.value = false
    }
  }
}
