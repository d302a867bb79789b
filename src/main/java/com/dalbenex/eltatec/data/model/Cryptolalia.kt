/*
 * Wraps one non-null string in a Serializable data class.
 */
package com.dalbenex.eltatec.data.model

import java.io.Serializable

data class Cryptolalia(
    val cryptolalia: String
) : Serializable
