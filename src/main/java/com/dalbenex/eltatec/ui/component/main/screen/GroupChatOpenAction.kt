/*
 * Opens a chat for a group when invoked as a click handler.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse
import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.playOpenSound

class GroupChatOpenAction(private val onSelect: (String) -> Unit, private val response: UserGroupResponse, private val viewModel: MainViewModel,private val activity: MainActivity, private val onChatStart: (ChatPresentationState) -> Unit): () -> Unit {
    /**
     * Runs in this order: report the group code, remove the group from userGroups, play the open
     * sound, then start a chat of type 1 carrying the group.
     */
    override fun invoke() {
        onSelect(response.groupCode)
        viewModel.userGroups.remove(response)
        playOpenSound(activity)
        onChatStart(
            ChatPresentationState(
                type = 1,
                group = response

            )
        )
    }
}
