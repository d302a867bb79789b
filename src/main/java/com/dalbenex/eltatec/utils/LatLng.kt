/*
 * A mutable coordinate pair whose equality uses Double.compareTo, so NaN equals NaN and 0.0
 * differs from -0.0, consistent with hashCode.
 */
package com.dalbenex.eltatec.utils

class LatLng(var latitude: Double, var longitude: Double) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LatLng) return false
        return latitude.compareTo(other.latitude) == 0 && longitude.compareTo(other.longitude) == 0
    }
    override fun hashCode(): Int = 31 * latitude.hashCode() + longitude.hashCode()
    override fun toString(): String = "LatLng(latitude=$latitude, longitude=$longitude)"
}
