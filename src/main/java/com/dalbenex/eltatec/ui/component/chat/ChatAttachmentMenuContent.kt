package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R

import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem

import okhttp3.MultipartBody

/**
 * Draws two dropdown items whose text is drawn in [labelColor]. Only the second item's click
 * callback is remembered.
 */
internal class ChatAttachmentMenuContent(
    private val menuActions: ChatMenuActions,
    private val labelColor: Long,
    private val chatViewModel: ChatViewModel,
    private val ownerId: String,
    private val expanded: MutableState<Boolean>,
    private val upload: (String, List<MultipartBody.Part>, List<String>) -> Boolean
) {
    @Composable
    operator fun invoke(dropdownScope: ColumnScope) {
        // The label and the action handler are rebuilt on every recomposition.
        FcDropdownMenuItem(
            ChatDropdownLabelContent(labelColor),
            ChatActionHandler(
                chatViewModel,
                ownerId,
                expanded,
                upload
            )
        )
        val text = ChatDropdownTrailingContent(labelColor)
        // Remembered per menuActions only; the expanded state is captured on first creation.
        val onClick = remember(menuActions) { ChatMenuDismissCallback(menuActions, expanded, 7) }
        FcDropdownMenuItem(text, onClick)
    }
}

/**
 * What the media menu runs to pick media again.
 */
fun interface ChatMenuActions {
    operator fun invoke()
}

/**
 * A media menu item's click: closes the menu, then runs the action. Only kind 7 is built.
 */
class ChatMenuDismissCallback(
    private val actions: ChatMenuActions,
    private val expanded: MutableState<Boolean>,
    @Suppress("unused") private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
        actions()
    }
}

/** The first media menu item's text: sending the pending upload again. */
internal fun ChatDropdownLabelContent(color: Long): @Composable () -> Unit = {
    Text(stringResource(R.string.retry), color = Color(color.toULong()))
}

/** The second media menu item's text: picking photos anew. */
internal fun ChatDropdownTrailingContent(color: Long): @Composable () -> Unit = {
    Text(stringResource(R.string.send_photos), color = Color(color.toULong()))
}
