/*
 * Request payload holding only the numeric id of the channel.
 */
package com.dalbenex.eltatec.data.model.websocket

data class DeleteChannelRequest(
    val id: Int,
)
