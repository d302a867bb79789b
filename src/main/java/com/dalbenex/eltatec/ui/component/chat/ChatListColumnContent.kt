/*
 * Renders a chat room's message list as a LazyColumn by holding every value the list needs and
 * forwarding all of them, unchanged and in declaration order, to a ChatListContent that becomes
 * the column's item builder. The same listState instance drives the column's scrolling and is
 * handed to that content, so both read one scroll position. The scroll modifier and padding come
 * with each call rather than being stored, so the caller can change them between compositions
 * without building a new instance.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import com.dalbenex.eltatec.data.model.Message
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.main.MainViewModel

internal class ChatListColumnContent(
    private val context: Context,
    private val listState: LazyListState,
    private val colorScheme: ColorScheme,
    private val coordinatesState: MutableState<LayoutCoordinates?>,
    private val user: User,
    private val bottomFollowState: ChatBottomFollowState,
    private val fold: ChatFold,
    private val presentation: ChatPresentation,
    private val presentationState: ChatPresentationState,
    private val viewModel: ChatViewModel,
    private val viewport: VerticalScrollTransitionViewport,
    private val mainViewModel: MainViewModel,
    private val roomId: String,
    private val keys: ArrayList<Message>,
    private val messages: List<Message>,
    private val onQuoteClick: (UnifiedContentQuote) -> Unit,
    private val onMessageLongClick: (Message) -> Unit,
    private val onMediaClick: (Int) -> Unit,
    private val showTyping: Boolean
) {
    /**
     * As a composable invoke operator, an instance is called like a function, for example
     * columnContent(modifier, padding), and only from inside a composition.
     */
    @Composable operator fun invoke(
        scrollModifier: Modifier,
        scrollPadding: PaddingValues
    ) {
        // A new ChatListContent is built each time this call runs. Items are start-aligned
        // horizontally, and scrollPadding is applied as contentPadding, which means it is inset
        // within the scrolled content rather than placed around the column.
        LazyColumn(
            state = listState,
            modifier = scrollModifier,
            contentPadding = scrollPadding,
            horizontalAlignment = Alignment.Start,
            content = ChatListContent(
                context,
                listState,
                colorScheme,
                coordinatesState,
                user,
                bottomFollowState,
                fold,
                presentation,
                presentationState,
                viewModel,
                viewport,
                mainViewModel,
                roomId,
                keys,
                messages,
                onQuoteClick,
                onMessageLongClick,
                onMediaClick,
                showTyping
            )
        )
    }
}
