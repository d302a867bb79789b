/*
 * Records an online-mode binding with one peer user; all five fields default to empty strings.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class OnlineModeBinding(
  val bindingId: String = "",
  val peerUserCode: String = "",
  val peerNickname: String = "",
  val peerAvatarImageUrl: String = "",
  val bindTime: String = ""
) : Serializable
