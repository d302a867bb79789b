/*
 * Tracks one character's animation over time: placement moving from start to end, a current clock
 * with clocks blending out, entrance and exit opacity, and tint fades. Callers must set the
 * lateinit fields (state, clock, placements, tintFrom, tintPhase) before calling the time-based
 * methods. Phase timing is shared: phaseDuration clamps durations to 0..10 s, and easeProgress
 * turns elapsed time into 0..1 for opacity, while isExpired uses the same exit duration.
 */
package com.dalbenex.eltatec.ui.component.main.screen.characters

import com.dalbenex.eltatec.data.model.websocket.GeoGameAnimationPhase
import kotlin.math.exp
import kotlin.math.pow

/** Per-character animation bookkeeping. */
internal class CharacterTrack {
    lateinit var state: CharacterState

    var active = false
    lateinit var startPlacement: CharacterPlacement
    lateinit var endPlacement: CharacterPlacement
    var moveStart = 0.0
    var moveDuration = 0.0
    var spawnDelay = 0.0

    lateinit var clock: CharacterClock
    lateinit var clipName: String

    var fading = false
    var looping = false
    var anchorClock: CharacterClock? = null
    var blendDuration = 0.0
    var smooth = false
    var lastTime = 0.0

    var phaseStart = 0.0
    lateinit var tintFrom: List<Float>
    var tintStart = 0.0
    lateinit var tintPhase: GeoGameAnimationPhase

    var previousClock: CharacterClock? = null
    var clockStart = 0.0
    var entranceStart = 0.0
    var entranceValue = 0.0
    /**
     * Null until the exit begins; while null the track never expires and opacity follows the
     * entrance phase.
     */
    var exitStart: Double? = null
    var exitValue = 0.0
    var exitOffset = 0.0

    /**
     * Effective pose clocks for [time]: once [time] reaches the armed anchor clock's anchor, that
     * clock takes over and the current clock blends out; otherwise [previousClock] blends out. The
     * clock that blends out is dropped once the blend is complete.
     */
    fun resolveClocks(time: Double): Triple<CharacterClock, CharacterClock?, Double> {
        val anchor = anchorClock?.takeIf { time >= it.anchor }
        val currentClock = anchor ?: clock
        val previousClock = if (anchor != null) clock else this.previousClock
        val blendStart = anchor?.anchor ?: clockStart
        // Example: blendDuration 0.5 and time 0.25 s past blendStart give blend 0.5, which
        // smoothstep keeps at 0.5; before blendStart the blend clamps to 0.
        val blend = ((time - blendStart) / blendDuration).coerceIn(0.0, 1.0)
        val eased = if (smooth) easeOutSoft(blend) else blend * blend * (3 - 2 * blend) // smoothstep
        val drop = if (blend < 1.0) previousClock else null
        return Triple(currentClock, drop, eased)
    }

    fun isExpired(time: Double): Boolean {
        val exitStart = this.exitStart ?: return false
        // Example: exitStart 10, exitOffset 0.2 and a 500 ms exit effect expire the track at time
        // 10.7.
        return time >= exitStart + exitOffset + phaseDuration(state.exit)
    }

    fun interpolatePlacement(time: Double): CharacterPlacement {
        // A zero or negative moveDuration places the character at endPlacement at once.
        val progress = if (moveDuration > 0) ((time - moveStart) / moveDuration).coerceIn(0.0, 1.0) else 1.0
        var deltaHeading = (endPlacement.heading - startPlacement.heading) % 360.0
        // Wraps the turn into -180..180 so heading takes the short way: 350 to 10 gives -340, then
        // 20 degrees.
        if (deltaHeading > 180) deltaHeading -= 360.0
        else if (deltaHeading < -180) deltaHeading += 360.0
        return CharacterPlacement(
            startPlacement.latitude + (endPlacement.latitude - startPlacement.latitude) * progress,
            startPlacement.longitude + (endPlacement.longitude - startPlacement.longitude) * progress,
            startPlacement.heading + deltaHeading * progress
        )
    }

    /**
     * Switches the clock to [newClip] at [rate] from [time]. A looping, unnamed clip that is already
     * playing keeps its pose and only changes rate; any other clip restarts from 0 and the old clock
     * is kept as [previousClock] to blend out.
     */
    fun switchClip(rate: Double, time: Double, newClip: String) {
        // The previous clock is dropped once 0.25 s have passed since the last restart.
        if (time - clockStart >= 0.25) previousClock = null
        // A rate-only change continues the pose: offset 1, anchor 2, rate 1 at time 4 gives pose
        // 3, and clockStart and previousClock stay unchanged.
        if (newClip == clock.clip && !clock.named && clock.loops) {
            if (rate == clock.rate) return
            val poseAtTime = clock.offset + (time - clock.anchor) * clock.rate
            clock = CharacterClock(newClip, time, poseAtTime, rate)
            return
        }

        previousClock = clock
        clock = CharacterClock(newClip, time, 0.0, rate)
        clockStart = time
    }

    fun computeOpacity(time: Double): Double {
        val withinExit = exitStart
        if (withinExit != null) {
            // Until exitStart plus exitOffset the elapsed time is negative, so opacity holds
            // exitValue, then fades to 0.
            val progress = easeProgress(state.exit, time - withinExit - exitOffset)
            return (1 - progress) * exitValue
        }
        if (time < entranceStart) return entranceValue
        val progress = easeProgress(state.entrance, time - entranceStart)
        // Example: entranceValue 0.2 at progress 0.5 gives 0.6.
        return entranceValue + (1 - entranceValue) * progress
    }

    fun interpolateTint(time: Double): ArrayList<Float> {
        val duration = phaseDuration(tintPhase)
        // Zero duration, including effect none, applies the target tint at once; both tint lists
        // need four entries.
        val progress = if (duration > 0) ((time - tintStart) / duration).coerceIn(0.0, 1.0).toFloat()
        else 1f
        val mixed = ArrayList<Float>(4)
        for (i in 0 until 4) mixed.add(tintFrom[i] + (state.tint[i] - tintFrom[i]) * progress)
        return mixed
    }

    companion object {
        /**
         * An effect of none is instant; durationMs is clamped to 0..10000, so 15000 ms yields 10
         * s.
         */
        fun phaseDuration(phase: GeoGameAnimationPhase): Double =
            if (phase.effect == "none") 0.0 else phase.durationMs.coerceIn(0, 10000) / 1000.0

        fun easeProgress(phase: GeoGameAnimationPhase, elapsed: Double): Double {
            if (elapsed < 0) return 0.0
            val duration = phaseDuration(phase)
            if (duration <= 0) return 1.0
            val progress = (elapsed / duration).coerceIn(0.0, 1.0)
            // easeInOut is a piecewise cubic (progress 0.25 gives 0.0625, 0.75 gives 0.9375); any
            // other curve name uses easeOutSoft.
            return when (phase.curve) {
                "linear" -> progress
                "easeInOut" -> if (progress < 0.5) 4 * progress * progress * progress
                    else 1 - (-2 * progress + 2.0).pow(3) / 2.0
                else -> easeOutSoft(progress)
            }
        }

        private fun easeOutSoft(t: Double): Double {
            // The formula alone reaches only about 0.983 at t 1, so 1 is returned exactly; t 0.5
            // gives about 0.80.
            if (t >= 1) return 1.0
            return (1 - exp(-6 * t) * (1 + 6 * t)).coerceIn(0.0, 1.0)
        }
    }
}
