/*
 * An immutable latitude and longitude pair whose equality and hash go by the exact bits of both
 * doubles.
 */
package com.dalbenex.eltatec.utils

/**
 * Unit class for H3 geo point (latitude, longitude pair)
 */
class H3GeoPoint(
    // latitude of the point
    val latitude: Double,
    // The longitude of the point
    val longitude: Double,
) {
    override fun toString(): String {
        return "H3GeoPoint(latitude=$latitude, longitude=$longitude)"
    }

    /**
     * Double.compare treats NaN as equal to itself and 0.0 as unequal to -0.0, in line with
     * doubleToLongBits in hashCode.
     */
    override fun equals(obj: Any?): Boolean {
        if (this === obj) return true
        if (obj !is H3GeoPoint) return false
        val that = obj
        return java.lang.Double.compare(latitude, that.latitude) == 0 &&
            java.lang.Double.compare(longitude, that.longitude) == 0
    }

    /**
     * For (0.0, 0.0) both folded halves are 0, giving 0. Otherwise latitude's folded bits are
     * multiplied by 31 before longitude's are added.
     */
    override fun hashCode(): Int {
        var result: Int
        var temp: Long
        temp = java.lang.Double.doubleToLongBits(latitude)
        result = (temp xor (temp ushr 32)).toInt()
        temp = java.lang.Double.doubleToLongBits(longitude)
        result = 31 * result + (temp xor (temp ushr 32)).toInt()
        return result
    }
}
