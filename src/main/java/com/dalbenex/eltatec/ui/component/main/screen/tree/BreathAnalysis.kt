/*
 * Estimates, block by block, whether microphone input is a breath, and how strong it is. Each
 * block of samples goes through two smoothing stages. Its loudness and its share of low-frequency
 * energy are compared with an adaptive noise floor. Timers with hysteresis decide when a breath
 * starts and ends, and a smoothed strength from 0 to 1 is returned while breathing, or null
 * otherwise.
 */
package com.dalbenex.eltatec.ui.component.main.screen.tree

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.sqrt

class BreathAnalysis(private val sampleRate: Double) {
    private var smoothedSample = 0f
    private var smoothedEnvelope = 0f
    private var breathTime = 0.0
    private var silenceTime = 0.0
    private var breathing = false
    var strength = 0.0
        private set
    var noiseFloor = -60.0
        private set

    fun processSamples(samples: FloatArray, count: Int): Double? {
        // Empty input leaves all state unchanged and repeats the last verdict.
        if (count <= 0 || sampleRate <= 0.0) return if (breathing) strength else null
        // Block length in seconds: 256 samples at 16000 Hz give 0.016 s.
        val dt = count / sampleRate
        // Coefficient of a one-pole low-pass filter at 150 Hz
        val alpha = (1f - exp(-2f * PI * 150.0 / sampleRate)).toFloat()
        var sumSq = 0f
        var envSq = 0f
        for (i in 0 until count) {
            val x = samples[i]
            // Two cascaded low-pass stages keep the low-frequency part of the signal
            smoothedSample = smooth(x, smoothedSample, alpha)
            smoothedEnvelope = smooth(smoothedSample, smoothedEnvelope, alpha)
            sumSq += x * x
            envSq += smoothedEnvelope * smoothedEnvelope
        }
        val rms = sqrt((sumSq / count).toDouble())
        val env = sqrt((envSq / count).toDouble())
        val loudness = 20.0 * log10(maxOf(rms, 1e-9))
        // Ratio of low-passed energy to total energy; a silent block counts as 0.
        val shape = if (rms > 1e-9) env / rms else 0.0
        // Needs 18 dB above the noise floor, but never less than -26 dB: a floor of -60 gives
        // max(-42, -26) = -26.
        val enterThreshold = maxOf(noiseFloor + 18.0, -26.0)
        val looksLikeBreathInput = loudness >= enterThreshold && shape >= 0.45

        if (looksLikeBreathInput) {
            breathTime += dt
            silenceTime = 0.0
        } else {
            silenceTime += dt
            breathTime = 0.0
        }

        // A breath starts after 0.12 s of breath-like blocks and ends after 0.15 s of other
        // blocks, so short gaps or spikes don't toggle it.
        if (!breathing && breathTime >= 0.12) {
            breathing = true
        } else if (breathing && silenceTime >= 0.15) {
            breathing = false
        }

        // The noise floor follows quiet input quickly and loud input slowly
        if (!breathing && !looksLikeBreathInput) {
            // Time constants in seconds: 0.5 when falling toward quieter input, 6 when rising.
            val rate = if (loudness < noiseFloor) 0.5 else 6.0
            // Capping the step fraction at 1 keeps the floor from overshooting on long blocks.
            noiseFloor += (loudness - noiseFloor) * dt.div(rate).coerceAtMost(1.0)
        }

        // Maps 0 to 20 dB above the threshold onto 0 to 1: loudness -16 with threshold -26 gives
        // 0.5.
        val target = if (breathing) ((loudness - enterThreshold) / 20.0).coerceIn(0.0, 1.0) else 0.0
        // Strength rises with a 0.1 s time constant and decays with 0.5 s.
        val strengthRate = if (target > strength) 0.1 else 0.5
        strength += (target - strength) * dt.div(strengthRate).coerceAtMost(1.0)

        return if (breathing) strength else null
    }

    private fun smooth(input: Float, previous: Float, alpha: Float): Float {
        return previous + alpha * (input - previous)
    }

    companion object
}
