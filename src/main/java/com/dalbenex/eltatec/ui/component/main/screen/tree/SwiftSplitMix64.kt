/*
 * Deterministic SplitMix64 generator: nextLong adds a fixed odd increment to a 64-bit state and
 * scrambles the result. nextBounded turns those draws into an unbiased value below a bound, and
 * nextDoubleBetween scales that into a double in a closed range. The same starting state always
 * yields the same sequence, and state is public, so callers can reseed.
 */
package com.dalbenex.eltatec.ui.component.main.screen.tree

class SwiftSplitMix64(var state: Long) {
    fun nextLong(): Long {
        state += -7046029254386353131L
        var value = state
        value = (value xor (value ushr 30)) * -4658895280553007687L
        value = (value xor (value ushr 27)) * -7723592293110705685L
        return value xor (value ushr 31)
    }

    /**
     * Returns a value in [0, bound) with bound read as unsigned. Draws whose low 64 bits of value
     * × bound would bias the result are rejected, and the answer is the high 64 bits of that
     * product, rebuilt from 32-bit halves.
     */
    fun nextBounded(bound: Long): Long {
        var value = nextLong()
        var product = value * bound
        if (java.lang.Long.compareUnsigned(product, bound) < 0) {
            val threshold = java.lang.Long.remainderUnsigned(-bound, bound)
            while (java.lang.Long.compareUnsigned(product, threshold) < 0) {
                value = nextLong()
                product = value * bound
            }
        }

        val highValue = value ushr 32
        val lowValue = value and 0xffff_ffffL
        val highBound = bound ushr 32
        val lowBound = bound and 0xffff_ffffL
        val highHigh = highValue * highBound
        val highLow = highValue * lowBound
        val lowHigh = lowValue * highBound
        val lowLow = lowValue * lowBound
        val middle = (lowLow ushr 32) + (highLow and 0xffff_ffffL) + (lowHigh and 0xffff_ffffL)
        return highHigh + (highLow ushr 32) + (lowHigh ushr 32) + (middle ushr 32)
    }

    fun nextDoubleBetween(start: Double, end: Double): Double {
        // 53 uniform bits scaled by half an ulp of 1.0 give a fraction in [0, 1] of the range.
        val bits = nextBounded((1L shl 53) + 1L)
        if (bits == 1L shl 53) return end
        return (end - start) * (Math.ulp(1.0) / 2.0 * bits.toDouble()) + start
    }
}
