/*
 * Pairs an optional from position with an optional to position.
 */
package com.eltatec.ui.component.main.screen

data class CaLoopMotion(
    val from: CaLatLng?,
    val to: CaLatLng?,
)
