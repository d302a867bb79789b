/*
 * Pairs a time string with an integer influence value, which default to empty and zero.
 */
package com.dalbenex.eltatec.data.model

import java.io.Serializable

data class InfluenceRecord(
    val time: String = "",
    val influence: Int = 0
) : Serializable
