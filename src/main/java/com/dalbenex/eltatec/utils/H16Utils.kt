/*
 * Holds CodeArea, a box given by low and high latitude and longitude edges plus a length, with
 * value-based toString, equals and hashCode.
 */
package com.dalbenex.eltatec.utils

object H16Utils {

    class CodeArea {
        // Latitude of the low edge
        val latLo: Double = 0.0
        // Longitude of the low edge
        val lngLo: Double = 0.0
        // Latitude of the high edge
        val latHi: Double = 0.0
        // Longitude of the high edge
        val lngHi: Double = 0.0
        // The len of the h16 str
        val len = 0
        override fun toString(): String {
            return "CodeArea(latLo=$latLo, lngLo=$lngLo, latHi=$latHi, lngHi=$lngHi, len=$len)"
        }

        /**
         * Compares only the four edge coordinates, using Double.compare. Under it NaN equals NaN
         * while 0.0 and -0.0 differ.
         */
        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o !is CodeArea) return false
            if (java.lang.Double.compare(latLo, o.latLo) != 0) return false
            if (java.lang.Double.compare(lngLo, o.lngLo) != 0) return false
            if (java.lang.Double.compare(latHi, o.latHi) != 0)
                return false
            return java.lang.Double.compare(
                lngHi,
                o.lngHi
            ) == 0
        }

        /**
         * Each double's 64 bits are folded to 32 by xoring the high and low halves, as
         * Double.hashCode does, then mixed with multiplier 31. len is added last.
         */
        override fun hashCode(): Int {
            var result: Int
            var temp: Long
            temp = java.lang.Double.doubleToLongBits(latLo)
            result = (temp xor (temp ushr 32)).toInt()
            temp = java.lang.Double.doubleToLongBits(lngLo)
            result = 31 * result + (temp xor (temp ushr 32)).toInt()
            temp = java.lang.Double.doubleToLongBits(latHi)
            result = 31 * result + (temp xor (temp ushr 32)).toInt()
            temp = java.lang.Double.doubleToLongBits(lngHi)
            result = 31 * result + (temp xor (temp ushr 32)).toInt()
            result = 31 * result + len
            return result
        }
    }
}
