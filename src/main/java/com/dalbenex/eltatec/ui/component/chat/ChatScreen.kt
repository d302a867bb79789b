/*
 * Builds the chat page for one conversation, either a direct chat or a group. Each state holder is
 * tied to a presentation key made from the main view model's generation and the chat target. When
 * that key changes, the holders are recreated and the effects restart. Side effects do several
 * jobs: they turn off calls, video or notifications that the chat disables, play queued voice
 * messages when they are on screen, and keep the message list pinned to its bottom. The measured
 * state and callbacks then go to ChatScreenContent, which draws the page. Helpers below send the
 * typed input, estimate how far the list still has to scroll, and lay out remote video tiles.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Message
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse
import com.dalbenex.eltatec.ui.component.common.MediaSelectionHost
import com.dalbenex.eltatec.ui.component.common.media.LocalSpeechOutput
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerManager
import com.dalbenex.eltatec.ui.component.common.rememberProgressiveBackdrop
import com.dalbenex.eltatec.ui.component.common.voice.OnDeviceSpeech
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.AppSoundPolicy
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FriendscafeandroidTheme
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.HapticOnValueChange
import com.dalbenex.eltatec.utils.OutlinedCircleControl
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.MultipartBody
import java.time.LocalDate
import kotlin.math.max
import kotlin.math.min

/**
 * Hands all four arguments straight to OutlinedCircleControl. The JvmName annotation fixes the
 * function's JVM method name to updateChatHeaderControl.
 */
@Composable
@JvmName("updateChatHeaderControl")
fun ChatHeaderControl(
    icon: ImageVector,
    contentDescription: String,
    tint: Color,
    onClick: () -> Unit,
) {
    OutlinedCircleControl(icon, contentDescription, tint, onClick)
}

/**
 * Most parameters are state or callbacks owned by the caller. keyboardBoundary defaults to 1f when
 * noiseCancellationEnabled is true and 0f otherwise, and noiseCancellationEnabled is also what the
 * presentation receives when it runs.
 */
@SuppressLint("CoroutineCreationDuringComposition", "DefaultLocale", "UnusedBoxWithConstraintsScope")
@Composable
fun ChatScreen(
    presentationGeneration: Int,
    onPresentationComplete: (Int) -> Unit = {},
    text: MutableState<TextFieldValue>,
    friendStateText: String,
    selfUserCode: Int = 0,
    startChat: ChatPresentationState,
    user: User,
    itemList: List<Message>,
    state: LazyListState = rememberLazyListState(),
    sendMsg: (Message) -> Boolean = { true },
    sendRTMImage: (String, List<MultipartBody.Part>, List<String>) -> Boolean = { _, _, _ -> true },
    callState: Boolean,
    callClick: (Boolean, Boolean) -> Unit = { _, _ -> },
    localViewState: Boolean,
    localView: (Context) -> TextureView,
    videoCallClick: (Boolean, Boolean) -> Unit = { _, _ -> },
    notificationClick: (Boolean) -> Unit = {},
    endVoiceCall: () -> Unit = {},
    remoteVideoParticipants: List<RemoteVideoParticipant>,
    remoteView: (Int, Context) -> TextureView,
    onLeavePage: () -> Unit = {},
    onMessageVisible: (Int) -> Unit = {},
    onVoiceAutoplayFinished: (Message) -> Unit = {},
    selfSendNotificationState: Boolean = false,
    onInviteUserToGroup: (UserGroupResponse) -> Unit = {},
    onQuoteContentChange: (UnifiedContentQuote) -> Unit = {},
    localVideoRegistered: Boolean = true,
    noiseCancellationEnabled: Boolean = true,
    keyboardBoundary: Float = if (noiseCancellationEnabled) 1f else 0f,
    onCloseRemoteVideos: () -> Unit = {},
    onInputFocusChanged: (Boolean) -> Unit = {},
    onRetractPage: (String) -> Boolean = { true },
    holdCallMicrophone: (Boolean) -> Unit = {},
) {
    // Both view models come from the current lifecycle owner used as the store owner, so they are
    // the same instances any other composable gets from that owner.
    val mainViewModel: MainViewModel = viewModel(LocalLifecycleOwner.current as ViewModelStoreOwner)
    val chatViewModel: ChatViewModel = viewModel(LocalLifecycleOwner.current as ViewModelStoreOwner)
    val context = LocalContext.current
    val speechOutput = LocalSpeechOutput.current

    // The key identifies one showing of one chat. For example, generation 3 with group 42 gives
    // "3:group:42", and generation 3 with user 7 gives "3:user:7". A group chat with no group
    // object gives "3:group:".
    val chatPresentationKey = remember(
        mainViewModel.chatPresentationGeneration,
        startChat.type,
        startChat.contactUser.userCode,
        startChat.group?.groupCode,
    ) {
        if (startChat.type == 1) {
            "${mainViewModel.chatPresentationGeneration}:group:${startChat.group?.groupCode ?: ""}"
        } else {
            "${mainViewModel.chatPresentationGeneration}:user:${startChat.contactUser.userCode}"
        }
    }
    // Presentation and fold state are rebuilt for every new key, so leftovers from the previous
    // chat cannot carry over.
    val chatPresentation = remember(chatPresentationKey) { ChatPresentation() }
    val chatFold = remember(chatPresentationKey) { ChatFold() }
    // While unfolded only the message the fold belongs to stays listed.
    val visibleMessages = itemList.filter { !chatFold.unfolded || chatFold.messageKey == it.stableKey }

    // The list is copied with toList so that the effect's key compares contents. The effect then
    // reruns when messages change, even if the caller mutates the same list instance. While the
    // page is not revealed, the fold resets only if its message is gone from the list. Once the
    // page is revealed, the fold always resets.
    LaunchedEffect(chatPresentationKey, itemList.toList(), chatPresentation.revealed) {
        if (!chatPresentation.revealed) {
            if (chatFold.messageKey == null) return@LaunchedEffect
            if (itemList.none { it.stableKey == chatFold.messageKey }) {
                chatFold.reset()
            }
        } else {
            chatFold.reset()
        }
    }
    // Runs again on every fold revision. The fold receives two scroll actions: one goes to the
    // top, the other goes to the message with a given key. An unknown key leaves the scroll
    // position alone.
    LaunchedEffect(chatPresentationKey, chatFold.revision) {
        chatFold.run(
            { state.scrollToItem(0) },
            { messageKey: String ->
                val index = itemList.indexOfFirst { it.stableKey == messageKey }
                if (index >= 0) {
                    state.scrollToItem(index)
                }
            },
        )
    }

    // Each HapticOnValueChange call watches one value and also gets the presentation key and a
    // flag that is true while the page is not revealed.
    HapticOnValueChange(presentationGeneration, FcHapticFeedback.Impact, chatPresentationKey, !chatPresentation.revealed)
    HapticOnValueChange(callState, FcHapticFeedback.Impact, chatPresentationKey, !chatPresentation.revealed)
    // Whenever video is disabled for this chat (value 1), local video is switched off. Because the
    // effect is keyed on localViewState, turning video back on while it is disabled is undone at
    // once.
    LaunchedEffect(
        chatPresentationKey,
        startChat.isDisableVideo.value,
        localViewState,
    ) {
        if (startChat.isDisableVideo.value == 1 && localViewState) {
            videoCallClick(false, false)
        }
    }
    // Same rule for audio: an active call is ended through callClick(false, false) whenever audio
    // is disabled (value 1).
    LaunchedEffect(
        chatPresentationKey,
        startChat.isDisableAudio.value,
        callState,
    ) {
        if (startChat.isDisableAudio.value == 1 && callState) {
            callClick(false, false)
        }
    }
    // Same rule for notifications: an outgoing notification state that is on is switched off when
    // notifications are disabled (value 1).
    LaunchedEffect(
        chatPresentationKey,
        startChat.isDisableNotification.value,
        selfSendNotificationState,
    ) {
        if (startChat.isDisableNotification.value == 1 && selfSendNotificationState) {
            notificationClick(false)
        }
    }
    HapticOnValueChange(localViewState, FcHapticFeedback.Impact, chatPresentationKey, !chatPresentation.revealed)
    HapticOnValueChange(selfSendNotificationState, FcHapticFeedback.Impact, chatPresentationKey, !chatPresentation.revealed)
    // These three wrappers let the long-running present call reach the newest callbacks and flag
    // without restarting its effect.
    val finishCallback by rememberUpdatedState(onLeavePage)
    val exitCallback by rememberUpdatedState(onCloseRemoteVideos)
    val expandedNow by rememberUpdatedState(noiseCancellationEnabled)
    // Restarts only when the key or the revealed flag changes. present gets the current expanded
    // flag and callbacks for closing remote videos and leaving the page.
    LaunchedEffect(chatPresentationKey, chatPresentation.revealed) {
        chatPresentation.present(
            expandedNow,
            { exitCallback() },
            { finishCallback() },
        )
    }

    // The whole page fades to 0 while the presentation is leaving and stays at 1 otherwise.
    val chatPageProgress by animateFloatAsState(
        targetValue = if (chatPresentation.leaving) 0f else 1f,
        animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small),
        label = "chatPage",
    )
    // Content moves in (1) as soon as the stage moves past Page.
    val chatContentProgressState = animateFloatAsState(
        targetValue = if (chatPresentation.stage != ChatPresentation.Stage.Page) 1f else 0f,
        animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small),
        label = "chatContent",
    )
    // Controls appear only at the Complete stage.
    val chatControlProgressState = animateFloatAsState(
        targetValue = if (chatPresentation.stage == ChatPresentation.Stage.Complete) 1f else 0f,
        animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small),
        label = "chatControls",
    )
    // Uses the same target as the control fade but drives it with a spring, so movement and
    // opacity can settle at different rates.
    val chatControlMovementProgressState = animateFloatAsState(
        targetValue = if (chatPresentation.stage == ChatPresentation.Stage.Complete) 1f else 0f,
        animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small),
        label = "chatControlsMovement",
    )
    val chatColorScheme = lightColorScheme(
        primary = ChatAppearance.contentPalette.accent,
        background = ChatAppearance.contentPalette.background,
        onBackground = ChatAppearance.contentPalette.onBackground,
        surface = ChatAppearance.contentPalette.surface,
        onSurface = ChatAppearance.contentPalette.onSurface,
    )
    val density = LocalDensity.current
    // The keyboard counts as visible whenever the IME inset has any bottom height.
    val keyboardVisible = WindowInsets.ime.getBottom(density) > 0
    // Sorting by userCode and then uid gives a stable order. Only the first 9 are kept, which
    // fills at most three rows of the three-column grid.
    val activeRemoteVideos = remember(remoteVideoParticipants) {
        remoteVideoParticipants
            .sortedWith(
                compareBy<RemoteVideoParticipant> { it.userCode }
                    .thenBy { it.uid },
            )
            .take(9)
    }
    val displayedRemoteVideosState = remember(chatPresentationKey) {
        mutableStateOf(emptyList<RemoteVideoParticipant>())
    }
    var displayedRemoteVideos by displayedRemoteVideosState
    // A non-empty list is shown at once. An empty one is applied only after the medium movement
    // duration, so the old tiles can fade out. If participants return during that wait, the effect
    // restarts and the delayed clear never happens.
    LaunchedEffect(activeRemoteVideos) {
        if (activeRemoteVideos.isNotEmpty()) {
            displayedRemoteVideos = activeRemoteVideos
        } else {
            // Keep the videos around while they animate out.
            delay(FcMotion.mediumMovementDurationMillis.toLong())
            displayedRemoteVideos = emptyList()
        }
    }
    // Remote videos are hidden while the keyboard is up, even though they still exist.
    val remoteVideosVisible = activeRemoteVideos.isNotEmpty() && !keyboardVisible
    val remoteVideoVisibilityProgressState = animateFloatAsState(
        targetValue = if (remoteVideosVisible) 1f else 0f,
        animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Medium),
        label = "chat_remote_video_visibility_progress",
    )
    // The chat view model is disposed when the key changes or the page leaves composition.
    DisposableEffect(chatPresentationKey) {
        onDispose {
            chatViewModel.dispose()
        }
    }
    // Recomputed on every recomposition. It is true if any one of camera, phone state or
    // microphone permission is not granted.
    mainViewModel.showChatPermissionDescription =
        ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED
    // The backdrop style follows the day of the year (1 to 366), so it changes daily.
    val gradientStyle = styleForIndex(LocalDate.now().dayOfYear)
    val backdrop = rememberProgressiveBackdrop()
    val backdropLayer = backdrop.layer
    val sheetCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val contentCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val overlayCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val anchorCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val anchorOffset = remember { mutableStateOf<Offset?>(null) }
    val measuredComposerHeight = remember { mutableIntStateOf(0) }
    val panelCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val panelBackdropOffset = remember { mutableStateOf<Offset?>(null) }
    // The input state is the caller's own text state, not a copy, so edits made here are seen by
    // the caller.
    val inputState = remember(chatPresentationKey, text) { text }
    val focusManager = LocalFocusManager.current
    val bottomPanelCollapse = rememberChatBottomPanelCollapse()

    // Type 1 marks a group, as in the key above. A direct chat counts as a robot chat if either
    // the partner or the matching contact entry says so. Sending is allowed in a robot chat only
    // if the contact entry exists and accepts messages. For example, a robot partner with no
    // contact entry cannot be messaged.
    val isGroup = startChat.type == 1
    val partner = startChat.contactUser
    val contact = mainViewModel.contactItems.firstOrNull { it.userCode == startChat.contactUser.userCode }
    val isRobot = !isGroup && (partner.isRobot || contact?.isRobot == true)
    val canSendMessages = !isRobot || contact?.robotAcceptsMessages == true
    val robotChat = ChatRobotState(isRobot, canSendMessages)
    // When sending becomes blocked, focus is cleared so the input and keyboard go away.
    LaunchedEffect(robotChat.canSendMessages) {
        if (!robotChat.canSendMessages) {
            focusManager.clearFocus()
        }
    }
    val focusRequester = remember { FocusRequester() }
    val inputActive = remember(chatPresentationKey) { mutableStateOf(false) }
    // Runs once per entry into composition so on-device speech has its languages ready.
    LaunchedEffect(Unit) { OnDeviceSpeech.ensureLanguages(context) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The polling loop below starts only while the autoplay queue holds something, and ends on its
    // own once the queue drains.
    val voiceWaiting = chatViewModel.voiceAutoplay.queue.isNotEmpty()
    LaunchedEffect(chatPresentationKey, voiceWaiting) {
        if (!voiceWaiting) return@LaunchedEffect
        val autoplay = chatViewModel.voiceAutoplay
        // Polls every 200 ms, rebuilding the visible set and deciding whether the next voice
        // message may start.
        while (isActive) {
            if (autoplay.queue.isEmpty()) break
            // Speech on the call holds autoplay back for a while.
            if (callSpeechState.state.value.volume >= 30) {
                autoplay.lastSpeechAt = autoplay.now()
            }
            val layoutInfo = state.layoutInfo
            val visibleNow = LinkedHashSet<String>()
            for (info in layoutInfo.visibleItemsInfo) {
                // Maps each visible row back to its message's trimmed code. Rows with no message
                // or no code are skipped.
                val messageCode = itemList.firstOrNull { it.stableKey == info.key }
                    ?.message
                    ?.messageCode
                    ?.trim()
                    ?: continue
                if (autoplay.queue.none { it.messageCode == messageCode }) continue
                // A waiting message counts once at least half of it is on screen.
                val top = info.offset.toFloat()
                val bottom = (info.offset + info.size).toFloat()
                val viewportStart = layoutInfo.viewportStartOffset.toFloat()
                val viewportEnd = layoutInfo.viewportEndOffset.toFloat()
                val height = bottom - top
                if (height <= 0f) continue
                // For example, an item from 900 to 1300 in a viewport from 0 to 1000 has height
                // 400 and overlap 100. It needs 200, so it does not count. An item taller than the
                // viewport needs only half the viewport height.
                val overlap = min(bottom, viewportEnd) - max(top, viewportStart)
                if (overlap > 0f && overlap >= min(height, viewportEnd - viewportStart) / 2f) {
                    visibleNow.add(messageCode)
                }
            }
            // The shared visible set is replaced as a whole each pass, so codes that scrolled away
            // drop out.
            autoplay.visibleCodes.clear()
            autoplay.visibleCodes.addAll(visibleNow)
            // Playback may start only with no voice track and no shared media playing, no voice
            // recording under way, the quiet period over, the screen resumed and the page not
            // revealed.
            if (VoicePlayback.current == null) {
                val shared = MediaPlayerManager.shared
                if ((shared == null || !shared.isPlaying) &&
                    !chatViewModel.isRecordingVoice &&
                    autoplay.now() - autoplay.lastSpeechAt >= 1500L &&
                    lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                    !chatPresentation.revealed
                ) {
                    // Picks the earliest queued message that is visible, in queue order. It leaves
                    // the queue even when the ringer check then skips playback.
                    val index = autoplay.queue.indexOfFirst { it.messageCode in autoplay.visibleCodes }
                    val next = if (index < 0) null else autoplay.queue.removeAt(index)
                    if (next != null && !AppSoundPolicy.isRingerNotNormal(context)) {
                        VoicePlayback.play(
                            context,
                            VoicePlayback.Track("chat:${next.messageCode}", next.url),
                        )
                    }
                }
            }
            delay(200L)
        }
    }

    // A count of 0 means the list has not been filled yet for this key, which selects the instant
    // jump below instead of the animated scroll.
    var lastHandledItemCount by remember(chatPresentationKey) { mutableIntStateOf(0) }
    val isMessageListTouchingState = remember(chatPresentationKey) { mutableStateOf(false) }
    var isMessageListTouching by isMessageListTouchingState
    val messageListSizeState = remember(chatPresentationKey) { mutableStateOf(IntSize.Zero) }
    var messageListSize by messageListSizeState
    val bottomFollow = remember(chatPresentationKey) { ChatBottomFollowState() }
    val textMeasurer = rememberTextMeasurer()
    val bubbleTextStyle = MaterialTheme.typography.bodyLarge.copy(
        fontSize = 15.sp,
        fontWeight = FcFontWeight.default,
        lineHeight = 22.sp,
    )
    // Bubble text wraps at the list width minus the fixed side margins. This value is negative
    // until the list has been measured.
    val bubbleMaxWidthPx = messageListSize.width -
        with(density) { (2.dp + (24.dp + FcSpacing.loose * 2)).roundToPx() }
    // Text layouts are prepared again whenever the conversation, width or text style changes, but
    // only once the list has a real width.
    DisposableEffect(chatViewModel.conversation, bubbleMaxWidthPx, bubbleTextStyle, textMeasurer) {
        if (messageListSize.width > 0) {
            chatViewModel.prepareTextLayouts(textMeasurer, bubbleTextStyle, bubbleMaxWidthPx)
        }
        onDispose { }
    }

    // Animates to the last item if it is not on screen, then scrolls by the estimated remaining
    // distance. The estimate may be off, so it measures once more: 24 px or less is jumped over,
    // and more gets a short spring. Distances of 1 px or less end the scroll.
    suspend fun smoothScrollToBottom(listState: LazyListState) {
        if (listState.layoutInfo.totalItemsCount == 0) return
        val lastIndex = listState.layoutInfo.totalItemsCount - 1
        val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()
        if (lastVisible == null || lastVisible.index != lastIndex) {
            listState.animateScrollToItem(lastIndex)
        }
        val distance = remainingScrollToBottom(listState).coerceAtLeast(0f)
        if (distance <= 1f) return
        listState.animateScrollBy(distance, FcMotion.springSpecWithDefaults(FcMotion.Movement.Large))
        val remaining = remainingScrollToBottom(listState).coerceAtLeast(0f)
        if (!(remaining > 1f)) return
        if (remaining <= 24f) {
            listState.scrollBy(remaining)
        } else {
            listState.animateScrollBy(remaining, FcMotion.springSpecWithDefaults(FcMotion.Movement.Small))
        }
    }

    // Stores the anchor's position relative to the overlay. It becomes null whenever either
    // coordinate set is missing or detached, so stale positions are not used.
    fun updateAnchorOffset() {
        val overlay = overlayCoordinates.value
        val anchor = anchorCoordinates.value
        anchorOffset.value =
            if (overlay != null && overlay.isAttached && anchor != null && anchor.isAttached) {
                overlay.localPositionOf(anchor, Offset.Zero)
            } else {
                null
            }
    }

    // Within 24 dp of the end still counts as being at the bottom.
    val bottomTolerance = with(density) { 24.dp.toPx() }
    // While the user touches the list, null is emitted and the follow flag keeps its last value.
    // Otherwise the flag tracks whether the list sits within tolerance of the bottom.
    LaunchedEffect(chatPresentationKey, state) {
        snapshotFlow {
            if (isMessageListTouching) null else remainingScrollToBottom(state) <= bottomTolerance
        }.collect { atBottom ->
            if (atBottom != null) {
                bottomFollow.followsBottom = atBottom
            }
        }
    }
    // Runs again when messages, list size or touch state change. Auto-scrolling is skipped while
    // the fold is active, and an empty list resets the handled count.
    LaunchedEffect(chatPresentationKey, itemList.toList(), messageListSize, isMessageListTouching) {
        if (chatFold.active) return@LaunchedEffect
        if (itemList.isEmpty()) {
            lastHandledItemCount = 0
            return@LaunchedEffect
        }
        // Waits one frame so new items are laid out before distances are measured. The list is
        // then checked again, since it may have emptied meanwhile.
        withFrameNanos { }
        if (itemList.isEmpty()) return@LaunchedEffect
        // Scrolls only when the list was following the bottom and the user is neither touching nor
        // scrolling it.
        if (!chatFold.active && bottomFollow.followsBottom && !isMessageListTouching && !bottomFollow.userScrolling) {
            if (lastHandledItemCount != 0) {
                smoothScrollToBottom(state)
            } else {
                // First fill: jump to the end without animation.
                state.scrollToItem(itemList.size - 1)
                // After jumping to the last item, waits one frame for layout and then scrolls by
                // whatever part of that item still hangs below the viewport.
                withFrameNanos { }
                state.scrollBy(remainingScrollToBottom(state))
            }
        }
        // Updated whether or not a scroll happened, so the next change is treated as a later
        // change rather than the first fill.
        lastHandledItemCount = itemList.size
    }

    // Saved across configuration changes. An empty string means no picker result is pending.
    val pendingMediaSelection = rememberSaveable { mutableStateOf("") }
    val selections = mainViewModel.mediaSelections
    // The id waiting for the picker's result is the one pending selection.
    val pendingIds = remember(pendingMediaSelection) { ChatStateToggleAction(pendingMediaSelection, 3) }
    @Suppress("UNCHECKED_CAST")
    MediaSelectionHost(selections) { pendingIds() as List<String> }
    // The picker callback reads the newest sendRTMImage through this holder.
    val latestSendImage = rememberUpdatedState(sendRTMImage)
    // Images are sent only if any were chosen and the page is not revealed. The pending selection
    // is cleared in every case, including a cancelled pick.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty() && !chatPresentation.revealed) {
            chatViewModel.sendImages(context, uris, mainViewModel, latestSendImage.value)
        }
        pendingMediaSelection.value = ""
    }
    // On leaving composition, touch state is cleared and the input reports that it lost focus, so
    // the caller is not left thinking it still has focus.
    DisposableEffect(Unit) {
        onDispose {
            isMessageListTouching = false
            onInputFocusChanged(false)
        }
    }

    // The page fades with chatPageProgress and records the sheet's coordinates for hit tests.
    // Sheet dragging is enabled only while local video is registered and the page is not revealed,
    // and input is blocked while it is revealed.
    ChatTheme {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = chatPageProgress }
                .onGloballyPositioned { sheetCoordinates.value = it }
                .chatSheetDrag(
                    localVideoRegistered && !chatPresentation.revealed,
                    state,
                    { touching: Boolean -> isMessageListTouching = touching },
                    onInputFocusChanged,
                    { point: Offset -> ChatComposeBlock(bottomPanelCollapse, sheetCoordinates, 6)(point) as Boolean },
                    { point: Offset -> LayoutBoundsTracker(sheetCoordinates, anchorCoordinates, 0)(point) as Boolean },
                )
                .blockChatInput(chatPresentation.revealed),
            color = Color.Transparent,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .onGloballyPositioned {
                        // Each layout pass refreshes the overlay coordinates and then recomputes
                        // the anchor offset against them.
                        overlayCoordinates.value = it
                        updateAnchorOffset()
                    },
            ) {
                // The page's content moves in by the loose spacing as the content stage comes in.
                val contentOffset = remember(density) {
                    // At content progress 0 the offset is the full loose spacing in pixels, and at
                    // 1 it is 0. derivedStateOf defers reading the animation until the offset is
                    // used.
                    derivedStateOf { (1f - chatContentProgressState.value) * with(density) { FcSpacing.loose.toPx() } }
                }
                // Receives the filtered visibleMessages as a fresh ArrayList alongside the
                // unfiltered itemList. The returned value is invoked right away to draw the page.
                ChatScreenContent(
                    gradientStyle,
                    backdrop,
                    chatPresentation,
                    contentCoordinates,
                    panelCoordinates,
                    panelBackdropOffset,
                    keyboardBoundary,
                    chatPresentationKey,
                    contentOffset,
                    robotChat,
                    chatControlProgressState,
                    chatControlMovementProgressState,
                    startChat,
                    !keyboardVisible,
                    speechOutput,
                    user,
                    onInviteUserToGroup,
                    onMessageVisible,
                    chatViewModel.incomingNotificationMode,
                    chatViewModel.friendVolumeState,
                    friendStateText,
                    onMessageVisible,
                    mainViewModel,
                    context,
                    focusManager,
                    measuredComposerHeight,
                    remoteVideosVisible,
                    chatFold,
                    messageListSizeState,
                    isMessageListTouchingState,
                    displayedRemoteVideosState,
                    anchorCoordinates,
                    state,
                    ArrayList(visibleMessages),
                    itemList,
                    chatViewModel,
                    onQuoteContentChange,
                    chatViewModel::setImageDetail,
                    chatColorScheme,
                    bottomFollow,
                    remoteVideoVisibilityProgressState,
                    remoteView,
                    bottomPanelCollapse,
                    { focusManager.clearFocus() },
                    backdropLayer,
                    localViewState,
                    videoCallClick,
                    callState,
                    callClick,
                    localView,
                    onInputFocusChanged,
                    inputActive,
                    focusRequester,
                    inputState,
                    onRetractPage,
                    sendMsg,
                    selfSendNotificationState,
                    notificationClick,
                    imagePicker,
                    pendingMediaSelection,
                    sendRTMImage,
                    holdCallMicrophone,
                )()
            }
        }
    }
}

/**
 * Sends what the input holds (trimmed): with a voice draft the text goes out as its transcript,
 * otherwise as a text message. The input is cleared once the send is accepted.
 */
internal fun submitInputFromState(
    inputState: MutableState<TextFieldValue>,
    focusManager: FocusManager,
    chatViewModel: ChatViewModel,
    mainViewModel: MainViewModel,
    onRetractPage: (String) -> Boolean,
    sendMsg: (Message) -> Boolean,
) {
    // Trimmed text decides blankness. For example, "  hi " is sent as "hi", and "   " counts as
    // nothing typed.
    val value = inputState.value.text.trim()
    // Nothing is sent while the keyboard still has uncommitted composing text.
    if (inputState.value.composition != null) return
    // A pending voice draft goes out together with the typed text.
    if (chatViewModel.voiceDraft != null && !value.isBlank()) {
        // Input is cleared and focus dropped only from the callback, so they happen only after the
        // voice message is sent.
        chatViewModel.sendVoiceMessage(value, onRetractPage) {
            inputState.value = TextFieldValue()
            focusManager.clearFocus()
        }
        return
    }
    // Nothing typed: only the voice draft is dropped.
    if (value.isBlank()) {
        // A blank input drops any voice draft and then falls through to clear the input and focus
        // without sending.
        chatViewModel.discardVoiceDraft()
    }
    // A send that sendMsg refuses shows the insufficient-rights toast and returns early, so the
    // typed text stays in the input.
    if (!value.isBlank() &&
        !sendMsg(
            Message(
                content = value,
                quotedUnifiedContent = mainViewModel.quotingUnifiedContent,
            ),
        )
    ) {
        mainViewModel.showToast(R.string.insufficient_rights)
        return
    }
    // Reached after a blank submit or an accepted text send.
    inputState.value = TextFieldValue()
    focusManager.clearFocus()
}

/**
 * A direct chat with an empty message list and default callbacks, for the layout preview.
 */
@SuppressLint("UnrememberedMutableState")
@Preview(showBackground = false)
@Composable
fun DefaultPreview() {
    FriendscafeandroidTheme {
        ChatScreen(
            presentationGeneration = 0,
            text = mutableStateOf(TextFieldValue()),
            friendStateText = "Online",
            startChat = ChatPresentationState(
                type = 0,
                contactUser = User(),
            ),
            user = User(),
            itemList = emptyList(),
            callState = false,
            localViewState = false,
            localView = { TextureView(it) },
            remoteVideoParticipants = emptyList(),
            remoteView = { _, context -> TextureView(context) },
        )
    }
}

// Distance in pixels that is still left to scroll until the end of the list.
fun remainingScrollToBottom(listState: LazyListState): Float {
    // The estimate is the number of items below the last visible one times their average size,
    // plus the part of the last visible item below the viewport. For example, with 50 items, last
    // visible index 45, average size 120, and the last item at 900 with size 200 against a bottom
    // of 1000, the result is 4 × 120 + 100 = 580.
    val layoutInfo = listState.layoutInfo
    if (layoutInfo.totalItemsCount == 0) return 0f
    val visibleItems = layoutInfo.visibleItemsInfo
    val lastVisible = visibleItems.lastOrNull() ?: return 0f
    // The bottom content padding is excluded, so reaching the end means the last item touches the
    // padding.
    val viewportBottom = layoutInfo.viewportEndOffset - layoutInfo.afterContentPadding
    // Only items with a positive size are averaged. If none qualify, the average is NaN and is
    // discarded, and the viewport height (at least 1) is used as the item size.
    val averageSize = visibleItems
        .map { it.size }
        .filter { it > 0 }
        .average()
        .takeIf { !it.isNaN() && it > 0.0 }
    val itemSize = averageSize?.toFloat()
        ?: layoutInfo.viewportSize.height.toFloat().coerceAtLeast(1f)
    val itemsBelow = (layoutInfo.totalItemsCount - 1 - lastVisible.index).coerceAtLeast(0)
    val overflow = (lastVisible.offset + lastVisible.size - viewportBottom).coerceAtLeast(0)
    return itemsBelow * itemSize + overflow
}

/**
 * Each card is a square tile. The view is created once by the factory for the first uid, and every
 * recomposition applies the current alpha in update.
 */
@Composable
fun RemoteVideoCard(
    uid: Int,
    remoteView: (Int, Context) -> TextureView,
    alpha: Float = 1f,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = createSquircleShape(FcRadii.card * 2),
        color = Color.Transparent,
        shadowElevation = 0.dp,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f),
        ) {
            AndroidView(
                factory = { context -> remoteView(uid, context) },
                modifier = Modifier.fillMaxSize(),
                update = { view -> view.alpha = alpha },
            )
        }
    }
}

@Composable
internal fun RemoteVideoGrid(
    participants: List<RemoteVideoParticipant>,
    remoteView: (Int, Context) -> TextureView,
    alpha: Float = 1f,
    modifier: Modifier = Modifier,
) {
    // One participant (or none) gets 1 column, 2 to 4 get 2, and 5 or more get 3. For example, 5
    // participants fill two rows of three with one gap.
    val size = participants.size
    val columns = if (size > 1) {
        if (size <= 4) 2 else 3
    } else {
        1
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(FcRadii.card),
        horizontalArrangement = Arrangement.spacedBy(FcRadii.card),
        userScrollEnabled = false,
    ) {
        // Tiles are keyed by uid, so each card and its view stay with the same participant when
        // the sorted order changes.
        items(participants, key = { it.uid }) { participant ->
            RemoteVideoCard(participant.uid, remoteView, alpha, Modifier)
        }
    }
}

/** The remote video grid's items block in its expanded form (unnamed.GraphicsDrawLambda, case 1). */
internal class RemoteVideoGridItemsDefault : (Any?) -> Any? {
    /**
     * Ignores its argument and always returns null.
     */
    override fun invoke(p1: Any?): Any? = null

    companion object {
        /**
         * A single shared instance used wherever this default is needed.
         */
        @JvmField val INSTANCE = RemoteVideoGridItemsDefault()
    }
}

/**
 * Turns an item key function into an index lookup. A null key for any item throws a
 * NullPointerException at the non-null assertion.
 */
internal fun RemoteVideoGridItemKey(key: (Any?) -> Any?, items: List<*>): (Int) -> Any = { key(items[it])!! }

/**
 * Same index lookup for content types, where null results are allowed.
 */
internal fun RemoteVideoGridContentType(contentType: (Any?) -> Any?, items: List<*>): (Int) -> Any? = { contentType(items[it]) }

/**
 * Draws the tile for the participant at an index. The unchecked casts require that the list holds
 * RemoteVideoParticipant items and that remoteView takes an Int and a Context.
 */
@Suppress("UNCHECKED_CAST")
internal fun RemoteVideoGridItemContent(items: List<*>, remoteView: Function2<*, *, *>, alpha: Float): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    RemoteVideoCard((items[index] as RemoteVideoParticipant).uid, remoteView as (Int, Context) -> TextureView, alpha, Modifier)
}
