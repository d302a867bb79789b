/*
 * Carries plus counts for the content named by contentCode, with separate lifetime, total and
 * super figures for the item and for its comments.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentPlusResult(
    val scoreType: String = "content",
    val commentLifetimePlus: Long = 0,
    val commentPlusTotal: Long = 0,
    val commentSuperPlus: Long = 0,
    val contentCode: String = "",
    val acceptedPlus: Int = 0,
    val windowPlus: Int = 0,
    val lifetimePlus: Long = 0,
    val plusTotal: Long = 0,
    val superPlus: Long = 0
) : Serializable
