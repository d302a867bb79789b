package com.dalbenex.eltatec.ui.component.main

import android.content.Context

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager

import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.chat.ChatScreen
import com.dalbenex.eltatec.ui.component.main.navigation.TemporarySheet

import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything the conversation panel needs so a single invoke call can build ChatScreen.
 */
internal class ConversationPanelContentLambda(
    private val fullScreen: Boolean,
    private val hidden: Boolean,
    private val sheetState: SheetState,
    private val activity: MainActivity,
    private val user: User,
    private val listState: LazyListState,
    private val inputHeight: Float,
    private val context: Context,
    private val callbackActivity: MainActivity,
    private val focusManager: FocusManager,
    private val chatVisible: MutableState<Boolean>,
    private val sheetShown: MutableState<Boolean>,
    private val temporarySheet: MutableState<TemporarySheet>,
    private val scope: CoroutineScope,
    private val chatExitPreview: MutableState<Boolean>,
) {
    /**
     * Draws nothing unless the content is a Conversation.
     */
    @Composable
    operator fun invoke(panelContent: ActivityPanelContent) {
        if (panelContent is ActivityPanelContent.Conversation) {
            // The bottom gap shows only when the panel is neither full screen nor hidden.
            val showBottomGap = !fullScreen && !hidden
            // Full screen counts as expanded whatever value the sheet holds.
            val sheetExpanded = fullScreen || sheetState.currentValue == SheetValue.Expanded
            // The remembered lambdas have no keys, so they keep the state holders captured on this
            // call site's first composition.
            ChatScreen(
                activity.chatViewModel.incomingNotificationMode,
                activity::markIncomingChatNotificationHandled,
                activity.chatViewModel.text,
                activity.chatViewModel.friendState,
                activity.chatViewModel.friendVolumeState,
                panelContent.session,
                user,
                activity.chatViewModel.messageItems,
                listState,
                activity::updateMessageText,
                activity::sendFiles,
                activity.chatViewModel.callState,
                { activity.toggleCamera(context) },
                activity.chatViewModel.localViewState,
                remember { { _: Boolean -> } },
                { activity.initLocalView(context) },
                { activity.initRemoteView(context) },
                activity::initViews,
                activity.chatViewModel.remoteVideoParticipants,
                callbackActivity::onCaptureReady,
                {
                    // Uses the fullScreen value fixed when this instance was built.
                    activity.dismissKeyboardAndCollapse(focusManager, fullScreen, sheetState, chatVisible)
                },
                remember {
                    { sheet: TemporarySheet ->
                        temporarySheet.value = sheet
                        // This only sets the flag and never clears it.
                        sheetShown.value = true
                    }
                },
                activity::deleteMessages,
                activity.chatViewModel.selfSendNotificationState,
                activity::onAssistReply,
                { message ->
                    activity.chatMessageListController.startQuote(message, focusManager, fullScreen, scope, sheetState)
                },
                showBottomGap,
                sheetExpanded,
                inputHeight,
                remember { { chatVisible.value = false } },
                remember { { preview: Boolean -> chatExitPreview.value = preview } },
                activity::updateVisiblePageAssistRange,
                activity::loadOlderMessages,
            )
        }
    }
}
