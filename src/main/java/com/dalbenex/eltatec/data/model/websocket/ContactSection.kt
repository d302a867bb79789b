/*
 * Names one category and lists the user code strings filed under it.
 */
package com.dalbenex.eltatec.data.model.websocket

data class ContactSection(
    val category: String,
    val userCodes: List<String>,
)
