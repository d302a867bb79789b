/*
 * Holds three-channel gain-map parameters and the base and alternate headroom, and validates them
 * on construction. parse reads binary metadata into an instance, and fromHeadroom builds one from
 * a single headroom with appleHeadroom set. applyGain then maps a base value to its boosted value,
 * either with the headroom formula or with the log2-interpolated gain-map equation. Because init
 * validates, both construction paths throw IllegalArgumentException on bad input.
 */
package com.dalbenex.eltatec.utils

import kotlin.math.ln
import kotlin.math.pow

/** Gain-map metadata used to render the HDR rendition of a photo. */
data class HdrGainMetadata(
    val minimum: FloatArray,
    val maximum: FloatArray,
    val gamma: FloatArray,
    val baseOffset: FloatArray,
    val alternateOffset: FloatArray,
    val baseHeadroom: Float,
    val alternateHeadroom: Float,
    /** Non-null when the gain follows Apple's headroom formula. */
    val appleHeadroom: Float?,
) {
    init {
        // Rejects non-finite or out-of-range metadata.
        listOf(minimum, maximum, gamma, baseOffset, alternateOffset).forEach { channels ->
            require(channels.size == 3)
            channels.forEach { require(it.isFinite()) }
        }
        require(baseHeadroom.isFinite() && baseHeadroom in 0f..16f)
        require(alternateHeadroom.isFinite() && alternateHeadroom in 0f..16f)
        // A strictly larger alternate headroom keeps the divisor in applyGain's weight above zero.
        require(alternateHeadroom > baseHeadroom)
        for (channel in 0..2) {
            require(minimum[channel] in -16f..16f)
            // Maximum may equal minimum, which gives a constant gain.
            require(maximum[channel] in minimum[channel]..16f)
            require(gamma[channel] in 0.01f..100f)
            require(baseOffset[channel] in 0f..1f)
            require(alternateOffset[channel] in 0f..1f)
        }
        appleHeadroom?.let { require(it.isFinite() && it in 1f..65_536f) }
    }

    /** Applies the gain-map equation, using Apple's formula when [appleHeadroom] is set. */
    fun applyGain(value: Float, headroom: Float, multichannelGain: Float, channel: Int): Float {
        // The headroom argument is clamped to 0..1 and used as the encoded gain sample, not as a
        // display headroom.
        val linear = headroom.coerceIn(0f, 1f)
        return if (appleHeadroom != null) {
            // Applies the inverse of the Rec. 709 transfer curve.
            val srgbLinear =
                if (linear < 0.081f) linear / 4.5f else ((linear + 0.099f) / 1.099f).pow(1f / 0.45f)
            // The predicted headroom runs linearly from 1 to appleHeadroom. For example,
            // appleHeadroom 4 and srgbLinear 0.5 give 2.5.
            val predictedHeadroom = 1f + (appleHeadroom - 1f) * srgbLinear
            // This is the share of the full headroom the display offers. Gain 2 against
            // appleHeadroom 4 gives 0.5, so the value is scaled by 2.5^0.5, about 1.58.
            val luminanceWeight = (
                ln(multichannelGain.coerceAtLeast(1f).toDouble()).toFloat() /
                    ln(appleHeadroom.toDouble()).toFloat()
                ).coerceIn(0f, 1f)
            value * predictedHeadroom.pow(luminanceWeight)
        } else {
            // Converts the display gain to stops. For example, gain 4 gives 2.
            val headroomFraction =
                (ln(multichannelGain.coerceAtLeast(1f).toDouble()).toFloat() / ln(2.0).toFloat())
            // With base 0 and alternate 2, 1 stop of gain gives weight 0.5.
            val scaledWeight = (headroomFraction - baseHeadroom) /
                (alternateHeadroom - baseHeadroom)
            val weight = scaledWeight.coerceIn(0f, 1f)
            // A zero weight returns the value untouched, with no offsets applied.
            if (weight == 0f) {
                value
            } else {
                // The log2 gain is interpolated from minimum to maximum by the sample raised to
                // 1/gamma.
                val logRecovery = minimum[channel] + (maximum[channel] - minimum[channel]) *
                    linear.pow(1f / gamma[channel])
                val shiftedValue = value + baseOffset[channel]
                val shiftedGain = 2f.pow(logRecovery * weight)
                // The base offset is added before the gain and the alternate offset is removed
                // after it.
                shiftedValue * shiftedGain - alternateOffset[channel]
            }
        }
    }

    /**
     * fromHeadroom needs a headroom above 1, or the alternate headroom is not above 0 and init
     * throws. Headroom 4 gives a maximum and an alternate headroom of 2 stops.
     */
    companion object {
        /** Builds metadata for a uniform gain of [headroom]. */
        fun fromHeadroom(headroom: Float): HdrGainMetadata =
            HdrGainMetadata(
                minimum = FloatArray(3),
                maximum = FloatArray(3) { ln(headroom.toDouble()).toFloat() / ln(2.0).toFloat() },
                gamma = FloatArray(3) { 1f },
                baseOffset = FloatArray(3),
                alternateOffset = FloatArray(3),
                baseHeadroom = 0f,
                alternateHeadroom = ln(headroom.toDouble()).toFloat() / ln(2.0).toFloat(),
                appleHeadroom = headroom,
            )

        /** Parses binary gain-map metadata; only minimum version 0 is accepted. */
        fun parse(version: Int, bytes: ByteArray): HdrGainMetadata {
            // The reads below are sequential, so their order fixes the expected field layout.
            val reader = HdrBytes(bytes, version)
            require(reader.readLongOfBytes(2) == 0L) // minimum_version
            reader.readLongOfBytes(2) // writer_version
            val flags = reader.readLongOfBytes(1).toInt()
            // Bit 0x40 must be set and bits 0x04 and 0x33 must be clear, or parsing throws.
            require((flags and 0x40) != 0)
            require((flags and 0x04) == 0)
            require((flags and 0x33) == 0)
            // Flag 0x80 selects three channels, otherwise one.
            val channelCount = if ((flags and 0x80) != 0) 3 else 1
            // Flag 0x08 means one shared positive denominator is read once and used for every
            // later value.
            val multichannelDenominator = if ((flags and 0x08) != 0) {
                reader.readLongOfBytes(4).also { require(it > 0) }
            } else {
                null
            }

            // Each value reads a numerator and, without a shared denominator, its own positive
            // denominator.
            fun value(signed: Boolean): Float {
                val numerator = reader.readLongOfBytes(4)
                val denominator = multichannelDenominator
                    ?: reader.readLongOfBytes(4).also { require(it > 0) }
                // Signed values take the low 32 bits as an Int, so 0xFFFFFFFF reads as -1.
                val integer = if (signed) numerator.toInt().toDouble() else numerator.toDouble()
                return (integer / denominator).toFloat()
            }

            val baseHeadroom = value(signed = false)
            val alternateHeadroom = value(signed = false)
            // The arrays hold, in order, minimum, maximum, gamma, base offset and alternate
            // offset.
            val channels = List(5) { FloatArray(3) }
            for (channel in 0 until channelCount) {
                channels[0][channel] = value(signed = true)
                channels[1][channel] = value(signed = true)
                channels[2][channel] = value(signed = false)
                channels[3][channel] = value(signed = true)
                channels[4][channel] = value(signed = true)
            }
            // Single-channel metadata is copied into channels 1 and 2.
            if (channelCount == 1) {
                for (channel in 1..2) {
                    channels.forEach { it[channel] = it[0] }
                }
            }
            // appleHeadroom is null, so applyGain uses the gain-map equation for parsed metadata.
            return HdrGainMetadata(
                minimum = channels[0],
                maximum = channels[1],
                gamma = channels[2],
                baseOffset = channels[3],
                alternateOffset = channels[4],
                baseHeadroom = baseHeadroom,
                alternateHeadroom = alternateHeadroom,
                appleHeadroom = null,
            )
        }
    }
}
