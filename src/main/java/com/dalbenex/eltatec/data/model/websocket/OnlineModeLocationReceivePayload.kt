/*
 * Carries one received location message; each field defaults to an empty string.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class OnlineModeLocationReceivePayload(
    val bindingId: String = "",
    val senderUserCode: String = "",
    val senderAvatarImageUrl: String = "",
    val h3Cell: String = "",
    val sentTime: String = ""
) : Serializable
