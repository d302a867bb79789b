/*
 * An immutable latitude and longitude box of four doubles whose toString, equals and hashCode go
 * by the coordinate values.
 */
package com.dalbenex.eltatec.utils

/**
 * The bounds of a H3 cell.
 */
internal class H3GeoBounds(
    // Latitude of the minimum boundary
    val latitudeMin: Double,
    // Latitude of the maximum boundary
    val latitudeMax: Double,
    // Longitude of the minimum boundary
    val longitudeMin: Double,
    // Longitude of the maximum boundary
    val longitudeMax: Double,
) {
    override fun toString(): String {
        return "H3GeoBounds(latitudeMin=$latitudeMin, latitudeMax=$latitudeMax, longitudeMin=$longitudeMin, longitudeMax=$longitudeMax)"
    }

    /**
     * Double.compare, not ==, is used, so NaN matches NaN and 0.0 differs from -0.0. This matches
     * the bit-based hash below.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is H3GeoBounds) return false
        return java.lang.Double.compare(latitudeMin, o.latitudeMin) == 0 &&
            java.lang.Double.compare(latitudeMax, o.latitudeMax) == 0 &&
            java.lang.Double.compare(
                longitudeMin,
                o.longitudeMin
            ) == 0 &&
            java.lang.Double.compare(
                longitudeMax,
                o.longitudeMax
            ) == 0
    }

    /**
     * For 1.0 the bits are 0x3FF0000000000000, and the xor fold leaves 0x3FF00000, which is
     * 1072693248. Each later field multiplies the running result by 31 before adding its folded
     * bits.
     */
    override fun hashCode(): Int {
        var result: Int
        var temp: Long
        temp = java.lang.Double.doubleToLongBits(latitudeMin)
        result = (temp xor (temp ushr 32)).toInt()
        temp = java.lang.Double.doubleToLongBits(latitudeMax)
        result = 31 * result + (temp xor (temp ushr 32)).toInt()
        temp = java.lang.Double.doubleToLongBits(longitudeMin)
        result = 31 * result + (temp xor (temp ushr 32)).toInt()
        temp = java.lang.Double.doubleToLongBits(longitudeMax)
        result = 31 * result + (temp xor (temp ushr 32)).toInt()
        return result
    }
}
