package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem

import okhttp3.MultipartBody

/**
 * Draws two dropdown items for the chat item identified by itemId. Only the second item's click
 * callback is remembered.
 */
internal class ChatAttachmentMenuContent(
    private val menuActions: ChatMenuActions,
    private val itemId: Long,
    private val chatViewModel: ChatViewModel,
    private val ownerId: String?,
    private val expanded: MutableState<Boolean>,
    private val upload: (String, List<MultipartBody.Part>, List<String>) -> Boolean
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(dropdownScope: ColumnScope) {
        // The label and the action handler are rebuilt on every recomposition.
        FcDropdownMenuItem(
            ChatDropdownLabelContent(itemId),
            ChatActionHandler(
                chatViewModel,
                ownerId,
                expanded,
                upload
            )
        )
        val text = ChatDropdownTrailingContent(itemId)
        // Remembered per menuActions only; the expanded state is captured on first creation.
        val onClick = remember(menuActions) { ChatMenuDismissCallback(menuActions, expanded, 7) }
        FcDropdownMenuItem(text, onClick)
    }
}
