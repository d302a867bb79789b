/*
 * Pairs an event code and a session id, both empty by default.
 */
package com.dalbenex.eltatec.ui.component.main

internal data class PlanetGameDetailTarget(
    val eventCode: String = "",
    val sessionId: String = ""
)
