/*
 * Carries six non-null Int counters, each defaulting to zero when not supplied.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentStats(
    val seenPersonTimes: Int = 0,
    val plus: Int = 0,
    val superPlus: Int = 0,
    val participantCount: Int = 0,
    val commentPlus: Int = 0,
    val commentSuperPlus: Int = 0
) : Serializable
