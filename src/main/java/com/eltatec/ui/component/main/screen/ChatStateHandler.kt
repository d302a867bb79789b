/*
 * Opens a selected chat in the main screen's front layer. Both branches first end the video call
 * when the front layer holds content 1. They then set the presentation state, switch the front
 * layer to 1, turn on phone-state listening only if READ_PHONE_STATE is granted, and show the
 * layer. Any kind other than 0 also clears the conversation's unread count and selects it before
 * updating the state.
 */
package com.eltatec.ui.component.main.screen

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.main.MainViewModel

class ChatStateHandler(private val mainViewModel: MainViewModel, private val chatViewModel: ChatViewModel, private val context: Context, private val kind: Int) : Function1<Any, Unit> {
  override fun invoke(p1: Any) {
    when (kind) {
      0 -> {
        val selectedChat = p1 as ChatPresentationState
        // Remote video is cleared and the call left only when the front layer already holds
        // content 1; other contents skip this teardown.
        if (mainViewModel.frontLayerContentSign == 1) {
          chatViewModel.clearRemoteVideo()
          mainViewModel.leaveVideoCall()
        }
        mainViewModel.updatePresentationState(selectedChat)
        mainViewModel.switchFrontLayer(1)
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
          == PackageManager.PERMISSION_GRANTED
        ) {
          mainViewModel.setPhoneStateListening(true)
        }
        mainViewModel.setFrontLayerVisible(true)
      }
      else -> {
        val selectedChat = p1 as ChatPresentationState
        if (mainViewModel.frontLayerContentSign == 1) {
          chatViewModel.clearRemoteVideo()
          mainViewModel.leaveVideoCall()
        }
        // 清除未读消息数量
        val conversationCode = if (selectedChat.type == 1) {
            selectedChat.group?.groupCode ?: ""
        } else {
            selectedChat.contactUser.userCode
        }
        mainViewModel.clearUnreadCount(conversationCode)
        // Its messages pass the socket's filter.
        mainViewModel.selectUser(conversationCode)
        // App 层更新 presentation state
        mainViewModel.updatePresentationState(selectedChat)
        mainViewModel.switchFrontLayer(1)
        // This check is repeated per tap, so listening starts as soon as the permission has been
        // granted at any earlier point.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
          == PackageManager.PERMISSION_GRANTED
        ) {
          mainViewModel.setPhoneStateListening(true)
        }
        mainViewModel.setFrontLayerVisible(true)
      }
    }
  }
}
