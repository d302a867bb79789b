/*
 * Converts GCJ-02 coordinates back to approximate WGS-84 and measures distance between two points.
 * gcj02ToWgs84 calls gcj02Delta and inverts its result in one step. Points outside the
 * isOutOfChina box skip the conversion unchanged.
 */
package com.dalbenex.eltatec.utils

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

// ----------------------- 工具 -----------------------
// GCJ02(加密后)转WGS84

fun gcj02ToWgs84(lng: Double, lat: Double): LatLng {
    // The result is returned as is; note that LatLng takes latitude first, while these functions
    // take longitude first.
    if (isOutOfChina(lng, lat)) return LatLng(lat, lng)

    // The input is shifted forward once and that shift is subtracted: 2·x − (x + d) = x − d. The
    // offset at the GCJ point stands in for the offset at the unknown WGS point.
    val shifted = gcj02Delta(lng, lat)
    val mgLat = lat*2 - shifted.latitude
    val mgLng = lng*2 - shifted.longitude
    return LatLng(mgLat, mgLng)
}

/**
 * Inequalities are strict, so points exactly on a bound count as outside.
 */
fun isOutOfChina(lng: Double, lat: Double) =
    !(lng > 72.004 && lng < 135.05 && lat > 3.86 && lat < 53.55)

/**
 * Returns the shifted position, not just the offset. The offsets are then turned into degrees by
 * latitude-dependent terms built from a and ee.
 */
fun gcj02Delta(wgLng: Double, wgLat: Double): LatLng {
    val a = 6378245.0
    val ee = 0.00669342162296594323

    val x = wgLng - 105.0
    val y = wgLat - 35.0

    var dLat = -100.0 + 2.0*x + 3.0*y + 0.2*y*y + 0.1*x*y + 0.2*sqrt(abs(x))
    dLat += (20.0*sin(6.0*x*PI) + 20.0*sin(2.0*x*PI)) * 2.0/3.0
    dLat += (20.0*sin(y*PI) + 40.0*sin(y/3.0*PI)) * 2.0/3.0
    dLat += (160.0*sin(y/12.0*PI) + 320*sin(y*PI/30.0)) * 2.0/3.0

    var dLng = 300.0 + x + 2.0*y + 0.1*x*x + 0.1*x*y + 0.1*sqrt(abs(x))
    dLng += (20.0*sin(6.0*x*PI) + 20.0*sin(2.0*x*PI)) * 2.0/3.0
    dLng += (20.0*sin(x*PI) + 40.0*sin(x/3.0*PI)) * 2.0/3.0
    dLng += (150.0*sin(x/12.0*PI) + 300.0*sin(x/30.0*PI)) * 2.0/3.0

    val radLat = wgLat/180.0*PI
    val magic = sin(radLat)
    val denomSqrt = sqrt(1 - ee*magic*magic)
    val dLat2 = (dLat*180.0) / ((a*(1 - ee)) / (denomSqrt*denomSqrt*denomSqrt) * PI)
    val dLng2 = (dLng*180.0) / (a / denomSqrt * cos(radLat) * PI)
    return LatLng(wgLat + dLat2, wgLng + dLng2)
}

// 简单地球距离
fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val R = 6371000.0
    val dLat = (lat2-lat1) * Math.PI/180.0
    val dLng = (lng2-lng1) * Math.PI/180.0
    // Haversine term; the result is R times the central angle c.
    val a = sin(dLat/2).pow(2.0) + cos(lat1*Math.PI/180)*cos(lat2*Math.PI/180)*sin(dLng/2).pow(2.0)
    val c = 2*atan2(sqrt(a), sqrt(1-a))
    return R * c
}
