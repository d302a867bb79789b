/*
 * Holds mutable motion values for a voice waveform, a Frame type that captures four of them
 * together, and a shared list of five fixed strand parameter sets. Nothing in the class updates
 * these values itself.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

/**
 * Motion state for the voice waveform and the strands it is drawn from.
 */
internal class VoiceWaveformMotion {

    /**
     * Immutable snapshot of the envelope, clock, accent and rest values, taken together at one
     * point in time.
     */
    data class Frame(
        val envelope: Float,
        val clock: Float,
        val accent: Float,
        val isAtRest: Boolean,
    )

    data class Strand(
        val frequency: Float,
        val overtone: Float,
        val drift: Float,
        val overtoneDrift: Float,
        val swellRate: Float,
        val offset: Float,
        val weight: Float,
    )

    var envelope: Float = 0f
    var clock: Float = 0f
    var accent: Float = 0f
    var isAtRest: Boolean = false
    var swellRate: Float = 0f
    var startTime: Long = 0L

    companion object {
        /**
         * Each of the five strands differs in every parameter. The offsets rise from 0 to 5.5, and
         * the weights stay between 0.8 and 1.0.
         */
        val strands = listOf(
            Strand(1.0f, 2.1f, 1.1f, -0.7f, 0.53f, 0.0f, 1.0f),
            Strand(1.5f, 0.7f, -0.9f, 1.3f, 0.41f, 1.7f, 0.9f),
            Strand(0.8f, 1.9f, 0.7f, 1.0f, 0.67f, 3.1f, 1.0f),
            Strand(1.3f, 2.4f, -1.2f, 0.6f, 0.37f, 4.4f, 0.8f),
            Strand(1.8f, 0.9f, 1.4f, -1.1f, 0.59f, 5.5f, 0.85f),
        )
    }
}
