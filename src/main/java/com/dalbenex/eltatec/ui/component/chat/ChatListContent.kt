/*
 * Builds the chat message list as a LazyListScope block: one lazy item is added per message, item
 * keys and content types are derived from the same messages list, and every row is drawn by one
 * shared ChatMessageItemContent.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ColorScheme
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import com.dalbenex.eltatec.data.model.Message
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.main.MainViewModel

class ChatListContent(
    val context: Context,
    val listState: LazyListState,
    val colorScheme: ColorScheme,
    val expandedState: MutableState<LayoutCoordinates?>,
    val currentUser: User,
    val bottomFollowState: ChatBottomFollowState,
    val fold: ChatFold,
    val presentation: ChatPresentation,
    val presentationState: ChatPresentationState,
    val viewModel: ChatViewModel,
    val scrollViewport: VerticalScrollTransitionViewport,
    val mainViewModel: MainViewModel,
    val roomId: String,
    val messages: List<Message>,
    val pendingItems: List<Message>,
    val onItemClick: (UnifiedContentQuote) -> Unit,
    val onItemLongClick: (Message) -> Unit,
    val onMediaClick: (Int) -> Unit,
    val showTyping: Boolean,
) : Function1<LazyListScope, Unit> {
    override fun invoke(LazyColumn: LazyListScope) {
        val count = messages.size
        val key = ChatListLambda(3)
        // The ChatListLambda is cast to an (Int, Any?) -> Any function and paired with messages;
        // despite its variable name, this object is passed as the key argument below.
        val contentType = ItemKeySelector(key as (Int, Any?) -> Any, messages)
        val itemContent = ItemTypeSelector(messages)
        // Built once per invoke and shared by all rows, so rows differ only by the index handed to
        // Content; messages fills two of its parameters.
        val content = ChatMessageItemContent(messages, roomId, presentation, fold, scrollViewport, showTyping, pendingItems, viewModel, listState, messages, currentUser, presentationState, onItemClick, context, onItemLongClick, onMediaClick, mainViewModel, colorScheme, bottomFollowState, expandedState)
        val item: @Composable LazyItemScope.(Int) -> Unit = { index -> content.Content(this, index) }
        // items takes count, key, contentType and itemContent in that order, so ItemTypeSelector
        // fills the content-type slot and the row lambda renders indices 0 up to count - 1.
        LazyColumn.items(count, contentType, itemContent, item)
    }
}
