/*
 * Serializable data holder whose fields all have defaults; plus and freezeTime default to 1.
 */
package com.dalbenex.eltatec.data.model

import java.io.Serializable

data class UserInterest(
    val squareIds: List<Int>? = null,
    val squareId: Int = 0,
    val score: Double = 0.0,
    val plus: Int = 1,
    val freezeTime: Int = 1
) : Serializable
