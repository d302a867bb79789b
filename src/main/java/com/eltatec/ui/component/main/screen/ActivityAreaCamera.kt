/*
 * A plain value holding a latitude, a longitude and a zoom level for a camera.
 */
package com.eltatec.ui.component.main.screen

data class ActivityAreaCamera(
    val lat: Double,
    val lng: Double,
    val zoom: Double,
)
