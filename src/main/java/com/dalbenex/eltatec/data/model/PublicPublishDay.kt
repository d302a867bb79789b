/*
 * Serializable flag for whether publishing happened on one date string.
 */
package com.dalbenex.eltatec.data.model

import java.io.Serializable

data class PublicPublishDay(
    val date: String = "",
    val hasPublished: Boolean = false
) : Serializable
