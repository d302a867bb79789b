/*
 * Serializable pair of a date string and its score, defaulting to empty and zero.
 */
package com.dalbenex.eltatec.data.model

import java.io.Serializable

data class TimelineScoreChange(
    val date: String = "",
    val score: Double = 0.0
) : Serializable
