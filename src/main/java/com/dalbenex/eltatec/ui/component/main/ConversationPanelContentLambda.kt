/*
 * Composes the chat screen for a panel that holds a conversation and composes nothing for any
 * other panel content. Data inputs come from the activity's chat view model and the constructor's
 * state; each callback forwards to the activity, to the sheet through the coroutine scope, or to
 * the shared chatVisible and chatExitPreview states. Two layout flags are recomputed from
 * fullScreen, hidden and the sheet's current value on each composition, so a sheet change that
 * triggers recomposition updates them.
 */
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
import com.dalbenex.eltatec.ui.component.chat.ChatCallMedia
import com.dalbenex.eltatec.ui.component.chat.ChatScreen
import com.dalbenex.eltatec.ui.component.main.navigation.TemporarySheet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Construct with the caller's current state; invoke then needs only the panel content.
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
    @Composable
    operator fun invoke(panelContent: ActivityPanelContent) {
        // Any other panel content leaves this call empty.
        if (panelContent is ActivityPanelContent.Conversation) {
            // True only when the panel is neither full screen nor hidden: false and false give
            // true, and either flag being true gives false. It is passed as localVideoRegistered.
            val showBottomGap = !fullScreen && !hidden
            // Full screen counts as expanded whatever the sheet holds; otherwise a partially
            // expanded or hidden sheet gives false. The value feeds noiseCancellationEnabled and
            // each quote change.
            val sheetExpanded = fullScreen || sheetState.currentValue == SheetValue.Expanded
            // The second argument of both call toggles is ignored. Leaving the page clears focus
            // and, outside full screen, launches a partial expand of the sheet in the scope
            // without waiting for it.
            ChatScreen(
                presentationGeneration = activity.chatViewModel.incomingNotificationMode,
                text = activity.chatViewModel.text,
                friendStateText = activity.chatViewModel.friendState,
                selfUserCode = activity.chatViewModel.friendVolumeState,
                startChat = panelContent.session,
                user = user,
                itemList = activity.chatViewModel.messageItems,
                state = listState,
                sendMsg = activity::enqueueChatMessage,
                sendRTMImage = ChatFileSender(activity),
                callState = activity.chatViewModel.callState,
                // Turning a medium on asks for its permission first; turning it off never does.
                callClick = { enabled, _ ->
                    if (!enabled || activity.checkSelfPermissionAudio()) {
                        // A refused audio permission skips all three steps, so the view model, the
                        // report and the audio mute stay as they were.
                        activity.chatViewModel.updateFriendVideoCallState(enabled)
                        activity.reportManualCallMediaChange(ChatCallMedia.Voice, enabled)
                        activity.onLocalAudioMuteClicked(enabled)
                    }
                },
                localViewState = activity.chatViewModel.localViewState,
                localView = { MainActivity.localTextureView },
                videoCallClick = { enabled, _ ->
                    if (!enabled || activity.checkSelfPermissionCamera()) {
                        // Same order as the voice toggle, using the camera permission and the
                        // local preview state.
                        activity.chatViewModel.updateLocalPreviewState(enabled)
                        activity.reportManualCallMediaChange(ChatCallMedia.Video, enabled)
                        activity.onLocalVideoMuteClicked(enabled)
                    }
                },
                notificationClick = { enabled -> MainCaptureLambda(activity, activity, 6)(enabled) },
                endVoiceCall = activity::leaveChannel,
                remoteVideoParticipants = activity.chatViewModel.remoteVideoParticipants,
                remoteView = { uid, _ -> activity.remoteVideoView(uid) },
                onLeavePage = {
                    focusManager.clearFocus()
                    if (!fullScreen) scope.launch { sheetState.partialExpand() }
                },
                selfSendNotificationState = activity.chatViewModel.selfSendNotificationState,
                onQuoteContentChange = { quote ->
                    QuoteSelectionLambda(focusManager, sheetExpanded, scope, activity, sheetState)(quote)
                },
                localVideoRegistered = showBottomGap,
                noiseCancellationEnabled = sheetExpanded,
                keyboardBoundary = inputHeight,
                onCloseRemoteVideos = remember { { chatVisible.value = false } },
                onInputFocusChanged = remember { { preview: Boolean -> chatExitPreview.value = preview } },
                onRetractPage = { voice -> activity.wsSendPeerMessage(voice, activity.chatViewModel.conversation.type, 3) },
                // While the record button records, the call's microphone is held off.
                holdCallMicrophone = { recording -> MainCallbackRouter(activity, 7)(recording) },
            )
        }
    }
}
