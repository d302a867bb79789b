/*
 * Holds intimacy statistics from a reply: automatic, manual and total scores, an existence flag
 * and two optional timestamps kept as strings.
 */
package com.dalbenex.eltatec.data.model.websocket

/**
 * Absent fields default to zero scores and false flags; totalIntimacy is stored as given, not
 * computed from the other two scores here.
 */
data class IntimacyStatsResponse(
    val success: Boolean = false,
    val message: String = "",
    val autoIntimacy: Double = 0.0,
    val manualIntimacy: Double = 0.0,
    val totalIntimacy: Double = 0.0,
    val exists: Boolean = false,
    val lastInteractTime: String? = null,
    val lastDecayTime: String? = null
) : java.io.Serializable
