package com.dalbenex.eltatec.location

/**
 * Whether the game wants tracking, and whether it is foreground.
 */
data class GameLocationDemand(
    val active: Boolean,
    val foreground: Boolean
)
