/*
 * Wraps a single content code string in a Java Serializable request object.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentCodeRequest(
    val contentCode: String
) : Serializable
