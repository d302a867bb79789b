/*
 * Serializable push payload holding a user code, title, body and an integer checkout flag.
 */
package com.dalbenex.eltatec.data.model

import java.io.Serializable

data class Push(
    val userCode: String = "",
    val title: String = "",
    val body: String = "",
    val isCheckout: Int = 0
): Serializable
