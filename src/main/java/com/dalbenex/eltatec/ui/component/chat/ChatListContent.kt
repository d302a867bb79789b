package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.main.MainViewModel

class ChatListContent(
    val context: Context,
    val listState: LazyListState,
    val colorScheme: ColorScheme,
    val expandedState: MutableState<Any?>,
    val currentUser: User,
    val bottomFollowState: ChatBottomFollowState,
    val fold: ChatFold,
    val presentation: ChatPresentation,
    val presentationState: ChatPresentationState,
    val viewModel: ChatViewModel,
    val scrollViewport: VerticalScrollTransitionViewport,
    val mainViewModel: MainViewModel,
    val roomId: String,
    val messages: ArrayList<Any?>,
    val pendingItems: List<Any?>,
    val onItemClick: (Any?) -> Unit,
    val onItemLongClick: (Any?) -> Unit,
    val onMediaClick: (Any?) -> Unit,
    val showTyping: Boolean,
) : Function1<LazyListScope, Unit> {
    /**
     * One lazy item is created per element of messages. The key, content-type and content
     * callbacks receive indices 0 until that size of the same list.
     */
    override fun invoke(LazyColumn: LazyListScope) {
        val count = messages.size
        val key = ChatListLambda(3)
        val contentType = ChatItemKey(key, messages)
        val itemContent = ChatItemContentType(messages)
        val item = ChatItemContent(messages, roomId, presentation, fold, scrollViewport, showTyping, pendingItems, viewModel, listState, messages, currentUser, presentationState, onItemClick, context, onItemLongClick, onMediaClick, mainViewModel, colorScheme, bottomFollowState, expandedState)
        // The arguments are positional: key factory, content-type factory, then item content.
        // LazyColumn requires keys to be unique among the items.
        LazyColumn.items(count, contentType, itemContent, item)
    }
}
