/*
 * Cases 0 and 1 fill a lazy list with hour rows 0..23 or minute rows 0..59. Every row shares the
 * captured LocalDateTime, an int state and a Boolean state. The motion and animProgress fields
 * hold those captures in these cases. The else case is a per-frame callback that takes a
 * nanosecond timestamp. It advances the smoothing fields on VoiceWaveformMotion (envelope, clock,
 * accent, swellRate) and publishes a new Frame into frameState for the drawing lambdas to read.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dalbenex.eltatec.ui.component.theme.FcMotion

import java.time.LocalDateTime

class TimeListOrWaveformFrame(
    private val expanded: Boolean,
    private val motion: Any,
    private val animProgress: State<Any?>,
    private val frameState: MutableState<Any?>,
    private val caseId: Int,
) : Function1<Any?, Any?> {

    /**
     * Always builds case 2, the waveform frame updater.
     */
    internal constructor(
        motion: VoiceWaveformMotion,
        expanded: Boolean,
        animProgress: State<Any?>,
        frameState: MutableState<Any?>,
    ) : this(expanded, motion, animProgress, frameState, 2)

    override fun invoke(p1: Any?): Any? =
        when (caseId) {
            0 -> {
                val time = motion as LocalDateTime
                val hour = animProgress as MutableIntState
                p1 as LazyListScope
                val list = (0..23).toList()
                p1.items(
                    count = list.size,
                    key = null,
                    contentType = ItemsContentTypeLambda(ItemsContentTypeDefault, list),
                    itemContent = { idx -> ItemsItemContent(list, expanded, time, hour, frameState as MutableState<Boolean>)(this, idx) },
                )
                Unit
            }

            1 -> {
                val time = motion as LocalDateTime
                val minute = animProgress as MutableIntState
                p1 as LazyListScope
                val list = (0..59).toList()
                p1.items(
                    count = list.size,
                    key = null,
                    contentType = ItemsContentTypeLambda(ItemsContentTypeDefault, list),
                    itemContent = { idx -> MinuteItemContent(list, expanded, time, minute, frameState as MutableState<Boolean>)(this, idx) },
                )
                Unit
            }

            else -> {
                val motion = motion as VoiceWaveformMotion
                val nanos = p1 as Long
                // The envelope only targets the animation progress while expanded; when collapsed
                // its target is 0.
                val mix = if (expanded) (animProgress.value as Number).toFloat() else 0f
                // Frame delta in seconds, capped to avoid jumps after pauses.
                val dt =
                    if (motion.startTime == 0L) 0f
                    else ((nanos - motion.startTime) / 1_000_000_000f).coerceIn(0f, 0.1f)
                // Storing this timestamp makes the next call measure from this frame. On the first
                // call startTime is 0, so dt is 0. For example, a 16 ms gap gives 0.016, and a 500
                // ms gap is capped to 0.1.
                motion.startTime = nanos
                val ampTarget = mix
                // Rise quickly, fall slowly.
                val ampRate = if (ampTarget > motion.envelope) 0.06f else 0.35f
                // The envelope uses exponential-style smoothing. For example, envelope 0, target 1
                // and dt 0.016 with rate 0.06 give a factor of 0.267, so the envelope becomes
                // 0.267. Falling at rate 0.35 moves only about 0.046 of the gap.
                motion.envelope += (ampTarget - motion.envelope) * (dt / ampRate).coerceAtMost(1f)
                val phaseTarget = if (expanded) 1f else 0f
                // The clock eases toward 1 or 0 with a 0.12 s constant; any dt of 0.12 or more
                // snaps it straight to the target.
                motion.clock += (phaseTarget - motion.clock) * (dt / 0.12f).coerceAtMost(1f)
                // Accent is set to 1 only on the call where expanded becomes true while isAtRest
                // was still false. The next line then records expanded into isAtRest.
                if (expanded && !motion.isAtRest) {
                    motion.accent = 1f
                }
                motion.isAtRest = expanded
                val decayRate =
                    FcMotion.mediumMovementDurationMillis.toFloat() / 1000f
                // Accent decays linearly and drops from 1 to 0 over the medium movement duration.
                // It never goes below 0.
                motion.accent = (motion.accent - dt / decayRate).coerceAtLeast(0f)
                val effectiveGain = motion.envelope + motion.clock * 0.4f
                // swellRate only accumulates and is never reset here. For example, envelope 0.5,
                // clock 1 and dt 0.016 add 0.016 × 0.9 × 1.5 = 0.0216.
                motion.swellRate += dt * effectiveGain * 1.5f
                // The frame is settled only once clock and envelope are both under 0.001 and
                // accent has fully decayed to exactly 0.
                val settled =
                    motion.clock < 0.001f &&
                            motion.envelope < 0.001f &&
                            motion.accent == 0f
                // The first value blends 16% clock with 84% envelope. For example, clock 1 and
                // envelope 0.5 give 0.16 + 0.42 = 0.58.
                val frame =
                    VoiceWaveformMotion.Frame(
                        motion.clock * 0.16f + motion.envelope * 0.84f,
                        motion.swellRate,
                        motion.accent,
                        settled,
                    )
                // Each call replaces the state with a new Frame, and the waveform draw bodies cast
                // that value back to a Frame.
                frameState.value = frame
            }
        }
}
