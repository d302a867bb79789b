package com.dalbenex.eltatec.utils

import kotlin.math.pow

/** Raises every ratio to [exponent], rejecting NaN, infinite and non-positive ratios. */
fun raiseToPower(exponent: Float, values: FloatArray): FloatArray =
    FloatArray(values.size) { index ->
        val value = values[index]
        // A negative ratio with a fractional exponent would give NaN.
        require(value.isFinite() && value > 0f)
        value.toDouble().pow(exponent.toDouble()).toFloat()
    }
