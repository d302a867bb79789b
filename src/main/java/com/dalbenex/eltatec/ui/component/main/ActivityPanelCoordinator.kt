/*
 * Keeps the activity panel's page, chat and expansion state in one immutable snapshot held in
 * Compose state. Each change replaces the whole snapshot with a copy, so readers recompose. Column
 * state is held separately, together with a flag recording whether the column was hidden
 * automatically, so that only an automatic hide is undone later. Expand and collapse requests are
 * signalled by ever-increasing ids, and chat setup is tracked by comparing a generation counter
 * with the last initialized generation. The content getter turns the snapshot into an
 * ActivityPanelContent.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.mutableStateOf
import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerManager
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage

class ActivityPanelCoordinator(
    private val composerSession: ComposerSession,
) {
    /**
     * initializedChatGeneration starts at -1 while chatGeneration starts at 0, so a fresh state
     * reports that the chat needs initialization.
     */
    private data class State(
        val page: ActivityPanelPage = ActivityPanelPage.Start,
        val chat: ChatPresentationState = ChatPresentationState(),
        val showingChat: Boolean = false,
        val chatGeneration: Long = 0L,
        val initializedChatGeneration: Long = -1L,
        val expanded: Boolean = false,
        val visible: Boolean = false,
        val expandRequestId: Int = 0,
        val collapseRequestId: Int = 0,
    )

    /**
     * The column adjustments in this class take effect only while this is true.
     */
    var column: Boolean = false
    /**
     * Set only by autoHideIfEmpty. It is cleared by a user selection, by expanding out of Hidden,
     * by reset and by cancelAutoHide.
     */
    private var autoHidden = false
    private val stateHolder = mutableStateOf(State())
    private val columnStateHolder = mutableStateOf(ActivityPanelColumnState.Third)

    private var state: State
        get() = stateHolder.value
        set(value) { stateHolder.value = value }

    var columnState: ActivityPanelColumnState
        get() = columnStateHolder.value
        /**
         * Callers outside this class go through selectColumnState, which also clears the auto-hide
         * flag.
         */
        private set(value) { columnStateHolder.value = value }

    // 没有打开聊天且停留在起始页时，列中没有内容
    private val columnIsEmpty: Boolean
        get() = !state.showingChat && state.page == ActivityPanelPage.Start

    fun selectColumnState(state: ActivityPanelColumnState) {
        columnState = state
        autoHidden = false
    }

    /**
     * Keeps the page and chatGeneration but resets initializedChatGeneration to -1, so
     * needsChatInitialization becomes true. Unlike the expanded setter, this does not adjust the
     * column.
     */
    fun clearChat() {
        state = state.copy(
            page = state.page,
            chat = ChatPresentationState(),
            showingChat = false,
            initializedChatGeneration = -1L,
            expanded = false
        )
    }

    // 面板展开时隐藏列恢复为中间列；收起时展开列回到中间列。
    private fun syncColumnWithExpanded(expanded: Boolean) {
        if (column) {
            if (expanded && columnState == ActivityPanelColumnState.Hidden) {
                columnState = ActivityPanelColumnState.Third
                // Clearing the flag means a later cancelAutoHide leaves the column alone.
                autoHidden = false
                return
            }
            if (!expanded && columnState == ActivityPanelColumnState.Expanded) {
                columnState = ActivityPanelColumnState.Third
            }
        }
    }

    /**
     * Only the two creation pages fall back to Start. No media check is needed because a
     * MediaPlayer page is left unchanged.
     */
    fun exitCreation() {
        val page = state.page
        state = state.copy(
            page = if (page != ActivityPanelPage.Create && page != ActivityPanelPage.ComposePlanetPost) page
            else ActivityPanelPage.Start
        )
    }

    /**
     * Records that the hide was automatic, so cancelAutoHide can later restore the Third column.
     */
    fun autoHideIfEmpty() {
        if (column) {
            if (columnState != ActivityPanelColumnState.Hidden && columnIsEmpty) {
                columnState = ActivityPanelColumnState.Hidden
                autoHidden = true
            }
        }
    }

    // 离开媒体播放页时暂停播放
    private fun stopMediaOnPageChange(page: ActivityPanelPage) {
        // This compares against the page still in state, so it must run before the new page is
        // written, as navigateToPage and the page setter both do.
        if (state.page == ActivityPanelPage.MediaPlayer && page != ActivityPanelPage.MediaPlayer) {
            MediaPlayerManager.shared?.pause()
        }
    }

    /** The composer below takes no input while the chat covers it. */
    fun isInteractionLocked(): Boolean = state.showingChat

    /**
     * needsChatInitialization then stays false until openChat, clearChat or reset moves the
     * counters apart.
     */
    fun markChatInitialized() {
        state = state.copy(initializedChatGeneration = state.chatGeneration)
    }

    fun navigateToPage(page: ActivityPanelPage) {
        stopMediaOnPageChange(page)
        state = state.copy(page = page)
    }

    /**
     * This does not set showingChat, since that is switched through contentSign. Bumping the
     * generation makes needsChatInitialization true.
     */
    fun openChat(chat: ChatPresentationState) {
        state = state.copy(
            chat = chat,
            chatGeneration = state.chatGeneration + 1
        )
    }

    /**
     * Each call produces a new id even if the panel is already collapsed. The expanded flag is not
     * changed here, whereas requestExpand sets it.
     */
    fun requestCollapse() {
        state = state.copy(collapseRequestId = state.collapseRequestId + 1)
        syncColumnWithExpanded(false)
    }

    fun expand() = requestExpand()

    fun requestExpand() {
        state = state.copy(expanded = true, expandRequestId = state.expandRequestId + 1)
        syncColumnWithExpanded(true)
    }

    /**
     * The fresh state carries chatGeneration forward plus one, so generations never repeat and the
     * new chat needs initialization. Both request ids return to 0.
     */
    fun reset() {
        MediaPlayerManager.shared?.stopAll()
        state = State(chatGeneration = state.chatGeneration + 1)
        columnState = ActivityPanelColumnState.Third
        autoHidden = false
    }

    /**
     * A Hidden column chosen by the user is left as it is, because the flag is false in that case.
     */
    fun cancelAutoHide() {
        if (autoHidden) {
            autoHidden = false
            if (column && columnState == ActivityPanelColumnState.Hidden) {
                columnState = ActivityPanelColumnState.Third
            }
        }
    }

    var chat: ChatPresentationState
        get() = state.chat
        set(value) { state = state.copy(chat = value) }

    val chatGeneration: Long
        get() = state.chatGeneration

    val collapseRequestId: Int
        get() = state.collapseRequestId

    // 在非主页时，空列自动视为隐藏
    val columnStateAwayFromHome: ActivityPanelColumnState
        get() = if (column && columnIsEmpty) ActivityPanelColumnState.Hidden else columnState

    /**
     * Chat takes priority over any page. The two creation pages are paired with the composer
     * session, and every other page is wrapped as Page.
     */
    val content: ActivityPanelContent
        get() {
            if (state.showingChat) {
                return ActivityPanelContent.Conversation(state.chat)
            }
            val page = state.page
            if (page != ActivityPanelPage.Create && page != ActivityPanelPage.ComposePlanetPost) {
                return ActivityPanelContent.Page(state.page)
            }
            return ActivityPanelContent.Creation(state.page, composerSession)
        }

    // 1 表示正在显示聊天，0 表示显示页面
    var contentSign: Int
        get() = if (state.showingChat) 1 else 0
        set(value) { state = state.copy(showingChat = value == 1) }

    val expandRequestId: Int
        get() = state.expandRequestId

    var expanded: Boolean
        get() = state.expanded
        set(value) {
            state = state.copy(expanded = value)
            // Assigning through this setter also adjusts the column, the same way the request
            // methods do.
            syncColumnWithExpanded(value)
        }

    val initializedChatGeneration: Long
        get() = state.initializedChatGeneration

    val needsChatInitialization: Boolean
        get() = state.initializedChatGeneration != state.chatGeneration

    var page: ActivityPanelPage
        get() = state.page
        set(value) {
            // Same order as navigateToPage: media is paused before the page changes.
            stopMediaOnPageChange(value)
            state = state.copy(page = value)
        }

    var visible: Boolean
        get() = state.visible
        set(value) { state = state.copy(visible = value) }
}
