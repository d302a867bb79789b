/*
 * A latitude and longitude pair held as two plain doubles.
 */
package com.eltatec.ui.component.main.screen

data class CaLatLng(val lat: Double, val lng: Double)
