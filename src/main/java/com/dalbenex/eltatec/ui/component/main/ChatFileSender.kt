/*
 * Sends prepared multipart file parts to a conversation, reading the open chat's target, self-send
 * notification flag and quoted content from the activity's view models, and returns whatever
 * chatViewModel.sendMessageFiles returns.
 */
package com.dalbenex.eltatec.ui.component.main

import okhttp3.MultipartBody

class ChatFileSender(
    private val activity: MainActivity
) : Function3<String, List<MultipartBody.Part>, List<String>, Boolean> {
    override fun invoke(conversationKey: String, files: List<MultipartBody.Part>, tempPaths: List<String>): Boolean {
        val startChat = activity.mainViewModel.startChat
        val type = startChat.type
        // Type 1 uses the group's code, or an empty string when no group is set; any other type
        // uses the contact's userCode.
        val groupCode = if (type == 1) startChat.group?.groupCode ?: "" else startChat.contactUser.userCode
        val selfSendNotificationState = if (activity.chatViewModel.selfSendNotificationState) 1 else 0
        val quotingUnifiedContent = activity.mainViewModel.quotingUnifiedContent

        return activity.chatViewModel.sendMessageFiles(conversationKey, files, tempPaths,
            UploadUrlsSendFunction(activity, type, quotingUnifiedContent, groupCode, selfSendNotificationState)
        )
    }
}
