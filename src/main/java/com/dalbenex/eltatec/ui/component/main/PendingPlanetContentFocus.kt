/*
 * A mutable holder for one optional focus: a key, a camera focus and a Long.
 */
package com.dalbenex.eltatec.ui.component.main

internal class PendingPlanetContentFocus<K : Any>(
                       var focus: Triple<K, CheckinCameraFocus, Long>? = null)
