/*
 * Opens a chat with a given user from the timeline. It clears timeline state, closes any front
 * layer showing content 1, selects the user, plays a sound, shows the chat in the front layer and
 * makes the timeline visible. A null user does nothing.
 */
package com.dalbenex.eltatec.ui.component.main

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState
import com.dalbenex.eltatec.ui.component.theme.playOpenSound

internal fun openPendingTimelineConversation(
    mainActivity: MainActivity,
    activity: MainActivity,
    context: Context,
    user: User?,
) {
    val targetUser = user ?: return
    mainActivity.mainViewModel.clearTimelineState()
    // When content 1 is already showing, its conversation is reset and the layer closed before
    // content is set to 1 again below.
    if (mainActivity.mainViewModel.frontLayerContentSign == 1) {
        mainActivity.chatViewModel.resetConversationState()
        mainActivity.mainViewModel.closeFrontLayer()
    }
    mainActivity.mainViewModel.selectUserCode(targetUser.userCode)
    playOpenSound(activity)
    mainActivity.mainViewModel.showChatPresentation(
        ChatPresentationState(0, targetUser),
    )
    mainActivity.mainViewModel.setFrontLayerContent(1)
    // The phone permission flag is only ever set to true here, so a denied permission leaves the
    // earlier value unchanged.
    if (
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_PHONE_STATE,
        ) == PackageManager.PERMISSION_GRANTED
    ) {
        mainActivity.mainViewModel.setPhonePermissionGranted(true)
    }
    mainActivity.mainViewModel.setTimelineVisible(true)
}
