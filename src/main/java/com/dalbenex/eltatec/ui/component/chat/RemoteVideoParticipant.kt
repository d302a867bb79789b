/*
 * Pairs a remote video participant's numeric uid with their user code.
 */
package com.dalbenex.eltatec.ui.component.chat

data class RemoteVideoParticipant(
    val uid: Int,
    val userCode: String
)
