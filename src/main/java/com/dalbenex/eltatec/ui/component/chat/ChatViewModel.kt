/*
 * Holds the chat screen's state for Compose as snapshot state and LiveData, and drives the
 * websocket client and ChatRepository for messages, notification modes, voice drafts, image
 * uploads and RTC tokens. Incoming messages go through addMessageItem, which drops repeats and
 * swaps a matching temporary item for the confirmed one. Notification-mode reads allow one request
 * in flight with one queued user code. Writes are tracked by request id, and each read and write
 * times out after 15 seconds. A change of websocket connection id cancels pending
 * notification-mode work. Camera preview callbacks are matched against a generation counter.
 * reset() returns every part of this state to its start values.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import android.net.Uri
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.MediaSelectionTarget
import com.dalbenex.eltatec.ui.component.main.SelectedMediaKind
import com.dalbenex.eltatec.ui.component.main.buildMediaSelectionContext
import com.dalbenex.eltatec.utils.withSelectedMediaFiles
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.ResultState
import com.dalbenex.eltatec.data.model.Message
import com.dalbenex.eltatec.data.model.NotificationMode
import com.dalbenex.eltatec.data.model.NotificationType
import com.dalbenex.eltatec.data.model.websocket.GameSession
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse
import com.dalbenex.eltatec.data.model.websocket.SetNotificationModeRequest
import com.dalbenex.eltatec.data.repository.ChatRepository
import com.dalbenex.eltatec.ui.base.BaseViewModel
import com.dalbenex.eltatec.utils.AppFeedback
import com.dalbenex.eltatec.utils.EspressoIdlingResource
import com.dalbenex.eltatec.utils.UploadPreview
import com.google.gson.Gson
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import java.io.File
import java.util.UUID
import javax.inject.Inject

/**
 * 채팅 화면 상태를 저장하고 서버와 주고받는 처리를 담당하는 ViewModel입니다.
 *
 * 화면이 다시 만들어져도 채팅 내용과 입력값이 유지되도록 상태를 모아 둡니다.
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    private val chatRepository: ChatRepository
) : BaseViewModel() {
    /**
     * Owns the draft text, the message list, the arrival map, the RTC session generations and the
     * conversation target and type; the getters below hand out these same objects.
     */
    internal val conversation = ConversationSession()

    /**
     * Delivery statuses keyed by id; awaitDelivery and cancelDeliveries change them through
     * updateStatus.
     */
    internal val deliveries = ChatDeliveryQueue()
    /**
     * Timeout jobs keyed by delivery id. awaitDelivery returns its job without storing it, but it
     * removes the entry under its own id when the timer fires.
     */
    internal val deliveryJobs = mutableMapOf<String, Job>()
    internal val callIntimacy = ChatCallIntimacyState()
    internal val presenceSound = DirectChatPresenceSoundState()
    /**
     * Set to true when a token, voice or upload request answers with api_error_unauthorized;
     * reset() sets it back to false.
     */
    private val logoutState = MutableLiveData<Boolean>()
    val logout: LiveData<Boolean> = logoutState
    /**
     * requestRtcToken writes here for a first token and to rtcTokenRefreshState for a refresh;
     * reset() sets both to an empty string.
     */
    private val rtcTokenState = MutableLiveData<String>()
    val rtcToken: LiveData<String> = rtcTokenState
    private val rtcTokenRefreshState = MutableLiveData<String>()
    val rtcTokenRefresh: LiveData<String> = rtcTokenRefreshState

    /**
     * Last websocket connection id seen; when it changes, updateConnectionId drops the
     * notification-mode read and fails the pending writes.
     */
    private var connectionId: Long? = null
    /**
     * Number of set_notification_mode writes sent per user, raised only after a send succeeds;
     * reads and selections take it as their revision.
     */
    internal val requestCounts = mutableMapOf<String, Long>()
    /**
     * The single notification-mode read in flight; its timeout job compares by identity, so a
     * newer read object is never marked expired by an older timer.
     */
    internal var notificationModeRead: NotificationModeRead? = null
    /**
     * The user asked for while a read was busy; only the latest ask is kept.
     */
    internal var pendingUserCode: String? = null
    internal var notificationModeJob: Job? = null
    /**
     * Users with a write in flight. A second write for the same user is refused, and snapshot
     * modes for that user are ignored until it leaves this set.
     */
    internal val pendingUserCodes = mutableSetOf<String>()
    /**
     * Writes in flight keyed by their random request id, so a timeout or failure can find the user
     * again.
     */
    internal val pendingWrites = mutableMapOf<String, NotificationModeWrite>()
    private var selectedUserCode: String? = null
    private var selectedRevision: Long? = null
    /**
     * Snapshot map, so Compose sees changes; updateNotificationMode stores only modes in 0..2.
     */
    internal val notificationModes = mutableStateMapOf<String, NotificationMode>()
    private var uploadJob: Job? = null
    /**
     * Keeps the pending upload per conversation key and an error string id per key in
     * uploadProgress; uploadScope is called with temp paths that are being dropped.
     */
    internal val mediaUploads = ChatMediaUploadState(ChatScreenLambda(23))
    /**
     * One upload at a time: set in sendMessageFiles and cleared when a result arrives or on
     * reset().
     */
    var isUploadingMedia by mutableStateOf(false)
        private set

    /**
     * revision is the user's requestCounts value at send time; expired is set by the 15-second
     * timer, after which an ask for the same user gets queued instead of ignored.
     */
    data class NotificationModeRead(
        val userCode: String,
        val connectionId: Long,
        val revision: Long,
        var expired: Boolean = false
    )
    data class NotificationModeWrite(val userCode: String, val notification: Int)

    var isRecordingVoice by mutableStateOf(false)
    /**
     * Blocks a second sendVoiceMessage while an upload runs; cleared in a finally block, so a
     * cancelled upload also clears it.
     */
    private var isSendingVoice by mutableStateOf(false)

    var voiceMessageMaxSeconds: Double? = null

    /**
     * replaceVoiceDraft deletes the old draft's file before storing a new one.
     */
    var voiceDraft by mutableStateOf<VoiceDraft?>(null)
        private set
    /**
     * reset() clears its started and ended keys and lastPlayedAt; dispose() and
     * resetConversationState() clear only its queues.
     */
    internal val voiceAutoplay = ChatVoiceAutoplay()

    data class VoiceDraft(val file: File, val duration: Double)

    /**
     * Setting this false also drops the Voice media action from callIntimacy.
     */
    var callState by mutableStateOf(false)
        private set
    // The call offer and answer still waiting for the other side; dropped when the call ends.
    var pendingCallOffer: String? = null
    var pendingCallAnswer: String? = null
    var callStatusMessage by mutableStateOf("")
        private set
    var localViewState by mutableStateOf(false)
        private set
    /**
     * Volatile, so a read from another thread sees the latest increment. Each real toggle of the
     * local preview and each resetCameraPreview raises it. Ready and failed callbacks carry the
     * value they started under and are ignored if it moved on: a preview started at 4, turned off
     * (5), then reporting ready(4) changes nothing.
     */
    @Volatile
    var cameraPreviewGeneration = 0L
        private set
    /**
     * isReady and hasFailed never both become true here: failure is recorded only if not ready,
     * and readiness only if not failed. hasRevealed can be set only after isReady.
     */
    internal var cameraPreviewState by mutableStateOf(
        ChatCameraPreviewState(isReady = false, hasRevealed = false, hasFailed = false)
    )

    /**
     * True exactly when remoteVideoParticipants is non-empty after an update.
     */
    var remoteViewState by mutableStateOf(false)
        private set
    var remoteVideoParticipants by mutableStateOf<List<RemoteVideoParticipant>>(emptyList())
        private set

    var friendState by mutableStateOf("")
        private set
    var friendVolumeState by mutableStateOf(0)
        private set
    var incomingNotificationMode by mutableStateOf(NotificationType.DEFAULT.mode)
        private set
    var outgoingNotificationMode by mutableStateOf(NotificationType.DEFAULT.mode)
        private set
    /**
     * onSheetDismissed and reset() set this to 0 together with bottomSheetState = false.
     */
    var modalBottomSheetTag by mutableStateOf(0)
        private set
    var bottomSheetState by mutableStateOf(false)
        private set
    var imageMessageDetail by mutableStateOf(Message())
        private set
    var selfSendNotificationState by mutableStateOf(false)
        private set
    /** The group whose event the event editor opens on; upper: a new event for the group's upper group. */
    var eventSettingGroup by mutableStateOf<UserGroupResponse?>(null)
        private set
    var eventSettingUpperGroup by mutableStateOf(false)
        private set

    /**
     * The two open calls differ only in the upper-group flag; both replace the group.
     */
    fun applyOpenEditEventSetting(mainViewModel: MainViewModel, group: UserGroupResponse?) {
        eventSettingGroup = group
        eventSettingUpperGroup = false
    }

    fun applyOpenEditEventSettingUpperGroup(mainViewModel: MainViewModel, group: UserGroupResponse?) {
        eventSettingGroup = group
        eventSettingUpperGroup = true
    }

    /**
     * These getters return conversation's own objects, so writes through them land in
     * conversation.
     */
    val text: MutableState<TextFieldValue>
        get() = conversation.text

    val messageItems: SnapshotStateList<Message>
        get() = conversation.messageItems

    val messageItemsSize: LiveData<Int>
        get() = conversation.messageItemsSize

    internal val messageArrivals: SnapshotStateMap<String, ChatMessageArrival>
        get() = conversation.messageArrivals

    internal val rtcSession: ChatSessionGeneration
        get() = conversation.rtc

    fun updateTarget(targetCode: String) {
        conversation.targetCode = targetCode
    }

    fun startConversation(type: Int, targetCode: String) {
        conversation.type = type
        updateTarget(targetCode)
    }

    /** The experience session the chat is held in, as the planet last reported it. */
    data class ExperienceSessionContext(
        val sessionId: String,
        val gameId: String?,
        val name: String,
        val hostProfileId: String,
        val settlementPhase: String,
        val filledSlots: Int,
        val totalSlots: Int,
        val teams: List<GameSession>,
        val occurredAt: String,
        val endedAt: String,
        val endTerminalKind: String,
        val endTerminalLabel: String,
    )

    var experienceSessionContext by mutableStateOf<ExperienceSessionContext?>(null)
        private set

    /** Told the settlement phase when the session is settled. */
    var experienceSettlementNotifier: ((String) -> Unit)? = null

    /**
     * A new context object replaces the old one whole, so the state holder sees every change.
     */
    fun setExperienceSessionContext(
        sessionId: String,
        gameId: String?,
        name: String,
        hostProfileId: String,
        settlementPhase: String,
        filledSlots: Int,
        totalSlots: Int,
        teams: List<GameSession>,
        occurredAt: String,
        endedAt: String,
        endTerminalKind: String,
        endTerminalLabel: String,
    ) {
        experienceSessionContext = ExperienceSessionContext(
            sessionId, gameId, name, hostProfileId, settlementPhase, filledSlots, totalSlots, teams,
            occurredAt, endedAt, endTerminalKind, endTerminalLabel,
        )
    }

    /**
     * The notifier is dropped too, so a callback set for an earlier session is not kept.
     */
    fun clearExperienceSessionContext() {
        experienceSessionContext = null
        experienceSettlementNotifier = null
    }

    /**
     * Clears what the previous conversation left: its messages, the peer's state, the remote video
     * and the call's presence and intimacy tracking.
     */
    fun resetConversationState() {
        // The size LiveData is set by hand because clearing the list does not update it.
        // Notification modes, deliveries, uploads and the draft text are kept; reset() clears
        // those.
        conversation.messageItems.clear()
        conversation.seenMessageCodes.clear()
        conversation.messageArrivals.clear()
        conversation.messageItemsSizeLive.value = 0
        voiceAutoplay.queue.clear()
        friendState = ""
        friendVolumeState = 0
        clearRemoteVideo()
        resetCallIntimacy()
    }

    /**
     * Leaving the chat drops the voice messages still waiting for autoplay.
     */
    fun dispose() {
        // Started and ended keys and lastPlayedAt are kept; only reset() clears them.
        voiceAutoplay.queue.clear()
        voiceAutoplay.visibleCodes.clear()
    }

    /**
     * Installs the check that tells whether a draft is long enough to fold, measured at the bubble
     * width.
     */
    @Suppress("UNCHECKED_CAST")
    fun prepareTextLayouts(textMeasurer: TextMeasurer, textStyle: TextStyle, maxWidthPx: Int) {
        // The built object is cast, unchecked, to the function type draftFolds holds. It starts
        // with the bubble width and zero height and an empty LinkedHashMap, and a later call
        // replaces it along with that map.
        conversation.draftFolds = ChatCallbackLambda(
            maxWidthPx,
            mutableStateOf(IntSize(maxWidthPx, 0)),
            LinkedHashMap(),
            textMeasurer,
            textStyle
        ) as (String) -> Boolean?
    }

    fun updateFriendName(name: String) {
        friendState = name
    }

    fun setCallStatusText(text: String) {
        callStatusMessage = text
    }

    fun updateFriendVolume(volume: Int) {
        friendVolumeState = volume
    }

    fun updateFriendVideoCallState(active: Boolean) {
        callState = active
        // Ending the call drops the Voice action, so it no longer counts toward call intimacy.
        if (!active) callIntimacy.mediaActions.remove(ChatCallMedia.Voice)
    }

    fun updateLocalPreviewState(active: Boolean) {
        // The generation moves only on a real change, so repeating the current state does not void
        // a pending ready callback. Ready and failed are reset, but hasRevealed is kept.
        if (localViewState != active) {
            cameraPreviewGeneration += 1L
            cameraPreviewState = cameraPreviewState.copy(isReady = false, hasFailed = false)
        }
        localViewState = active
        if (!active) callIntimacy.mediaActions.remove(ChatCallMedia.Video)
    }

    fun markCameraPreviewReady(generation: Long) {
        // Ignored while the preview is off or the generation is stale; a recorded failure wins
        // over a late ready.
        if (localViewState && generation == cameraPreviewGeneration) {
            val previousState = cameraPreviewState
            cameraPreviewState =
                if (!previousState.hasFailed) previousState.copy(isReady = true) else previousState
        }
    }

    /**
     * Returns true only on the step from not-failed to failed. With a matching generation and
     * state (ready=false, failed=false), the first call sets failed and returns true, and a second
     * call returns false. A failure after ready is ignored.
     */
    fun markCameraPreviewFailed(generation: Long): Boolean {
        if (localViewState && generation == cameraPreviewGeneration) {
            val previousState = cameraPreviewState
            cameraPreviewState = if (!previousState.isReady && !previousState.hasFailed) {
                previousState.copy(hasFailed = true)
            } else {
                previousState
            }
            if (!previousState.hasFailed && cameraPreviewState.hasFailed) return true
        }
        return false
    }

    /**
     * Takes effect once, after ready; it does not check the generation.
     */
    fun revealCameraPreview() {
        val previousState = cameraPreviewState
        cameraPreviewState = if (previousState.isReady && !previousState.hasRevealed) {
            previousState.copy(hasRevealed = true)
        } else {
            previousState
        }
    }

    /**
     * Rebuilds the list keyed by uid, so a repeated uid replaces its entry. A blank userCode
     * becomes the uid, e.g. uid 7 → "7". Sorting by userCode as text, then uid, keeps the order
     * stable; "10" sorts before "7".
     */
    fun updateRemoteVideoParticipant(uid: Int, userCode: String, active: Boolean) {
        val participants = remoteVideoParticipants.associateBy { it.uid }.toMutableMap()
        if (active) {
            participants[uid] = RemoteVideoParticipant(uid, userCode.ifBlank { uid.toString() })
        } else {
            participants.remove(uid)
        }
        remoteVideoParticipants = participants.values.sortedWith(
            compareBy<RemoteVideoParticipant> { it.userCode }.thenBy { it.uid }
        )
        remoteViewState = remoteVideoParticipants.isNotEmpty()
    }

    fun clearRemoteVideo() {
        remoteViewState = false
        remoteVideoParticipants = emptyList()
    }

    fun updateSelfSendNotificationEnabled(enabled: Boolean) {
        selfSendNotificationState = enabled
    }

    fun clearSelfSendNotification() {
        selfSendNotificationState = false
    }

    /**
     * Returns null for a user with no stored mode, where selectNotificationUser falls back to 0.
     */
    fun getIncomingNotificationModeFor(userCode: String): Int? =
        notificationModes[userCode]?.incomingNotificationMode

    fun updateConnectionId(currentConnectionId: Long?) {
        // Same id: nothing changes, so calling this before every read costs nothing.
        if (connectionId == currentConnectionId) return
        connectionId = currentConnectionId
        notificationModeJob?.cancel()
        notificationModeJob = null
        notificationModeRead = null
        pendingUserCode = null
        // All pending writes fail with one message, and their users may write again. requestCounts
        // is kept. Their timers still fire later, find no entry and stay silent.
        if (pendingWrites.isNotEmpty()) {
            pendingWrites.values.forEach { pendingUserCodes.remove(it.userCode) }
            pendingWrites.clear()
            AppFeedback.showMessage(R.string.chat_notification_mode_request_failed)
        }
    }

    fun selectNotificationUser(userCode: String) {
        selectedUserCode = userCode
        // Revision snapshot: 0 for a user never written to. Unknown modes show as 0.
        selectedRevision = requestCounts[userCode] ?: 0L
        incomingNotificationMode = notificationModes[userCode]?.incomingNotificationMode ?: 0
        outgoingNotificationMode = notificationModes[userCode]?.outgoingNotificationMode ?: 0
    }

    fun updateNotificationMode(userCode: String, mode: NotificationMode) {
        // 범위를 벗어난 알림 모드는 0으로 바꿔 저장합니다.
        val normalizedMode = mode.copy(
            incomingNotificationMode = mode.incomingNotificationMode.takeIf { it in 0..2 } ?: 0,
            outgoingNotificationMode = mode.outgoingNotificationMode.takeIf { it in 0..2 } ?: 0
        )
        // Example: incoming 5 and outgoing 1 are stored as 0 and 1. The visible fields follow only
        // for the selected user.
        notificationModes[userCode] = normalizedMode
        if (selectedUserCode == userCode) {
            incomingNotificationMode = normalizedMode.incomingNotificationMode
            outgoingNotificationMode = normalizedMode.outgoingNotificationMode
        }
    }

    fun requestNotificationMode(userCode: String) {
        if (userCode.isBlank()) return
        val webSocketClient = EltaTecApplication.webSocketClient
        // Done first, so a read left from an old connection is cleared before the busy check.
        updateConnectionId(webSocketClient.connectionId)
        val activeRead = notificationModeRead
        // Read for A in flight: asking for B queues B, and asking for A again clears the queue
        // unless A's read has expired. An expired read still blocks new sends here; only a send
        // failure below or a connection change clears it in this class.
        if (activeRead != null) {
            pendingUserCode = userCode.takeUnless { activeRead.userCode == it && !activeRead.expired }
            return
        }

        val request = NotificationModeRead(
            userCode,
            webSocketClient.connectionId,
            requestCounts[userCode] ?: 0L
        )
        notificationModeRead = request
        // If the event could not be sent, the read is dropped at once so the next ask is not
        // blocked.
        if (!webSocketClient.sendEvent(
                mapOf("userCode" to userCode),
                "get_notification_mode",
                false
            )
        ) {
            notificationModeRead = null
            AppFeedback.showMessage(R.string.chat_not_connected)
            return
        }

        // The timer only marks the read expired and reports it. It checks identity, so it does
        // nothing once another read has taken this one's place.
        notificationModeJob = viewModelScope.launch {
            delay(15000L)
            if (notificationModeRead === request) {
                request.expired = true
                AppFeedback.showMessage(R.string.chat_notification_mode_load_failed)
            }
        }
    }

    fun setNotificationMode(notification: Int, userCode: String) {
        // Only modes 0, 1 and 2 are sent.
        if (userCode.isBlank() || notification < 0 || notification >= 3) return
        // add returns false when the user already has a write in flight.
        if (!pendingUserCodes.add(userCode)) return
        val requestId = UUID.randomUUID().toString()
        if (!EltaTecApplication.webSocketClient.sendRequest(
                "set_notification_mode",
                false,
                requestId,
                SetNotificationModeRequest(userCode, notification)
            )
        ) {
            pendingUserCodes.remove(userCode)
            AppFeedback.showMessage(R.string.chat_not_connected)
            return
        }

        // Counted only after the send succeeded, so a refused send does not change the revision.
        requestCounts[userCode] = (requestCounts[userCode] ?: 0L) + 1L
        pendingWrites[requestId] = NotificationModeWrite(userCode, notification)
        // This timer is not stored. If the entry is already gone when it fires,
        // cancelNotificationModeWrite returns quietly.
        viewModelScope.launch {
            delay(15000L)
            cancelNotificationModeWrite(requestId)
        }
    }

    fun cancelNotificationModeWrite(requestId: String?) {
        if (requestId == null) return
        // An unknown or already settled id returns without a message.
        val request = pendingWrites.remove(requestId) ?: return
        pendingUserCodes.remove(request.userCode)
        AppFeedback.showMessage(R.string.chat_notification_mode_request_failed)
    }

    /**
     * A mode from a conversation snapshot is kept unless a write for that user is still in
     * flight, whose answer is newer.
     */
    fun applyNotificationModeIfCurrent(userCode: String, mode: NotificationMode) {
        // Blank codes are ignored.
        if (userCode.isBlank() || userCode in pendingUserCodes) return
        updateNotificationMode(userCode, mode)
    }

    /**
     * The chat's bottom sheet is closed from outside, so it no longer counts as shown.
     */
    fun onSheetDismissed() {
        bottomSheetState = false
        modalBottomSheetTag = 0
    }

    fun setImageDetail(message: Message) {
        imageMessageDetail = message
    }

    fun addMessageItem(message: Message) {
        val items = conversation.messageItems
        // Repeats rejected by conversation.isNewMessage stop here before any change.
        if (!conversation.isNewMessage(message)) return
        val messageCode = message.message?.userCode?.takeIf { it.isNotBlank() }
        // The first temporary item from the same sender is replaced, so a confirmed message, or a
        // newer temporary one, takes the place of a typing placeholder. A message with no sender
        // code never replaces anything.
        val optimisticIndex = items.indexOfFirst { current ->
            current.isTemp && messageCode != null && current.message?.userCode == messageCode
        }
        val replaced = items.getOrNull(optimisticIndex)
        // The arrival entry and the list change are applied in one snapshot, so observers never
        // see one without the other.
        Snapshot.withMutableSnapshot {
            if (!message.isTemp) {
                // Only confirmed messages with a non-blank trimmed code record an arrival; its
                // flag is true when the replaced temporary item had non-empty content.
                message.message?.messageCode?.trim()?.takeIf { it.isNotBlank() }?.let { confirmedMessageCode ->
                    conversation.messageArrivals[confirmedMessageCode] =
                        ChatMessageArrival(replaced?.content?.isNotEmpty() == true)
                }
            }
            if (replaced != null) {
                // The replaced item's stableKey is kept, so the list item keeps its identity.
                items[optimisticIndex] = message.copy(stableKey = replaced.stableKey)
            } else {
                items.add(message)
            }
        }
        conversation.messageItemsSizeLive.value = items.size
    }

    /**
     * History from the server: each message is added as a live one would be, so codes already
     * shown are skipped.
     */
    fun mergeMessageSnapshot(messages: List<Message>) {
        messages.forEach(::addMessageItem)
    }

    fun removeMessageArrival(messageCode: String) {
        conversation.messageArrivals.remove(messageCode)
    }

    /**
     * Drops the typing indicator (temporary item) of this sender.
     */
    fun removeMessagesBySender(userCode: String) {
        // Every temporary item from that sender is removed, and the size LiveData is brought back
        // in line.
        conversation.messageItems.removeAll { it.isTemp && it.message?.userCode == userCode }
        conversation.messageItemsSizeLive.value = conversation.messageItems.size
    }

    fun requestRtcToken(channelName: String, isRefresh: Boolean) {
        // No session generation for the channel means no request; results that arrive after the
        // generation changed are dropped.
        val expectedSession = rtcSession[channelName] ?: return
        viewModelScope.launch {
            // Acquire and release are paired through finally, so a cancelled request does not
            // leave the idling resource held.
            EspressoIdlingResource.acquire()
            try {
                chatRepository.getRtcToken(channelName).collect { result ->
                    if (rtcSession.isCurrentGeneration(expectedSession)) {
                        when (result) {
                            is ResultState.Success -> {
                                if (isRefresh) {
                                    rtcTokenRefreshState.value = result.data as String
                                } else {
                                    rtcTokenState.value = result.data as String
                                }
                            }

                            else -> {
                                val errorCode = result.errorCode
                                if (errorCode == R.string.api_error_unauthorized) {
                                    logoutState.value = true
                                }
                            }
                        }
                    }
                }
            } finally {
                EspressoIdlingResource.release()
            }
        }
    }

    fun replaceVoiceDraft(draft: VoiceDraft) {
        discardVoiceDraft()
        voiceDraft = draft
    }

    fun cancelVoiceRecording() {
        isRecordingVoice = false
    }

    /**
     * A failed file delete is swallowed; the draft is cleared either way.
     */
    fun discardVoiceDraft() {
        val draft = voiceDraft ?: return
        voiceDraft = null
        runCatching { draft.file.delete() }
    }

    fun sendVoiceMessage(text: String, send: (String) -> Boolean, onSent: () -> Unit) {
        val trimmedText = text.trim()
        val draft = voiceDraft
        // Needs a draft, non-blank text after trimming, no send in progress and an open
        // connection.
        if (draft == null || trimmedText.isEmpty() || isSendingVoice) return
        val webSocketClient = EltaTecApplication.webSocketClient
        if (!webSocketClient.connectStatus) {
            AppFeedback.showMessage(R.string.chat_not_connected)
            return
        }

        isSendingVoice = true
        viewModelScope.launch {
            try {
                chatRepository.uploadChatAudio(draft.file).collect { result ->
                    val audioKey = result.data as String?
                    if (result is ResultState.Success && !audioKey.isNullOrBlank()) {
                        // The uploaded audio key, the trimmed text and the draft duration go out
                        // as one JSON payload.
                        val payload = Gson().toJson(
                            ChatVoice(
                                audioUrl = audioKey,
                                text = trimmedText,
                                duration = draft.duration
                            )
                        )
                        // If the draft was replaced or discarded during the upload, the connection
                        // dropped, or send refused the payload, the draft is kept and only the
                        // not-connected message is shown.
                        if (voiceDraft != draft || !webSocketClient.connectStatus || !send(
                                payload
                            )
                        ) {
                            AppFeedback.showMessage(R.string.chat_not_connected)
                            return@collect
                        }
                        // The draft file is deleted before onSent runs.
                        discardVoiceDraft()
                        onSent()
                        return@collect
                    }
                    // A success with a blank key also lands here and usually shows the send-failed
                    // message.
                    val errorCode = result.errorCode
                    if (errorCode == R.string.api_error_unauthorized) {
                        logoutState.value = true
                    } else {
                        AppFeedback.showMessage(R.string.chat_voice_message_send_failed)
                    }
                }
            } finally {
                isSendingVoice = false
            }
        }
    }

    /**
     * Sends picked images to the open conversation. No conversation, a running upload or no
     * readable pick refuses them; the picks are copied into cache files and handed to [send] as
     * "files" parts under the conversation's key, the copies kept only while that send goes on.
     */
    fun sendImages(
        context: Context,
        uris: List<Uri>,
        mainViewModel: MainViewModel,
        send: (String, List<MultipartBody.Part>, List<String>) -> Boolean,
    ) {
        // Without a selection owner for the chat there is no conversation key, and nothing is
        // read.
        val conversationKey = mainViewModel.buildMediaSelectionContext(
            MediaSelectionTarget.Chat,
            SelectedMediaKind.Image,
        )?.owner ?: return
        if (isUploadingMedia) return
        viewModelScope.launch {
            // The block's Boolean is returned to withSelectedMediaFiles: false when nothing was
            // readable, otherwise whatever send returns.
            withSelectedMediaFiles(context, uris, SelectedMediaKind.Image) { files ->
                if (files.isEmpty()) {
                    AppFeedback.showError(R.string.file_no_choose)
                    return@withSelectedMediaFiles false
                }
                // Picks that could not be read are left out with a warning.
                if (files.size < uris.size) AppFeedback.showWarning(R.string.avatar_partial_choose)
                val parts = files.map {
                    // Each part's media type comes from the copy's mimeType; a missing or
                    // unparsable type gives a part with no type.
                    MultipartBody.Part.createFormData("files", it.file.name, it.file.asRequestBody(it.mimeType?.toMediaTypeOrNull()))
                }
                send(conversationKey, parts, files.map { it.file.absolutePath })
            }
        }
    }

    fun sendMessageFiles(
        conversationKey: String,
        files: List<MultipartBody.Part>,
        tempPaths: List<String>,
        send: (List<String>) -> Boolean
    ): Boolean {
        // Returns false without changes on a blank key, no parts or a running upload; otherwise it
        // returns true at once and the outcome lands in uploadProgress.
        if (conversationKey.isBlank() || files.isEmpty() || isUploadingMedia) return false
        val pendingUploadToCancel =
            PendingChatMediaUpload(files, tempPaths)

        // A newer upload for the same key replaces the old one; the old temp paths not reused go
        // to uploadScope. Old [a, b] and new [b, c] pass only a.
        mediaUploads.pendingUploads.put(conversationKey, pendingUploadToCancel)?.tempPaths
            ?.filter { path -> path !in pendingUploadToCancel.tempPaths }
            ?.forEach { path -> mediaUploads.uploadScope(path) }
        // Clears an earlier error for this key, so the new attempt starts clean.
        mediaUploads.uploadProgress.remove(conversationKey)
        isUploadingMedia = true

        uploadJob = viewModelScope.launch {
            EspressoIdlingResource.acquire()
            try {
                val blurHashes =
                    withContext(Dispatchers.IO) {
                        // One blur hash per part, matched by index; a part with no temp path gets
                        // null.
                        files.indices.map { index ->
                            tempPaths.getOrNull(index)?.let { path ->
                                UploadPreview.generateBlurHashForFile(
                                    File(path)
                                )
                            }
                        }
                    }
                // A later upload for this key or reset() replaced the entry, so this job stops
                // before uploading.
                if (mediaUploads.pendingUploads[conversationKey] !== pendingUploadToCancel) {
                    return@launch
                }
                val uploadRequestParts =
                    ArrayList(files + UploadPreview.buildPreviewParts(blurHashes))
                chatRepository.uploadChatFile(uploadRequestParts).collect { result ->
                    if (mediaUploads.pendingUploads[conversationKey] !== pendingUploadToCancel) {
                        return@collect
                    }
                    when (result) {
                        is ResultState.Success -> {
                            isUploadingMedia = false
                            @Suppress("UNCHECKED_CAST")
                            if (send(result.data as List<String>? ?: emptyList())) {
                                mediaUploads.pendingUploads.remove(conversationKey)
                                    ?.tempPaths?.forEach { path -> mediaUploads.uploadScope(path) }
                                mediaUploads.uploadProgress.remove(conversationKey)
                            } else {
                                mediaUploads.uploadProgress[conversationKey] = R.string.app_error_default
                            }
                        }

                        else -> {
                            val errorCode = result.errorCode
                            // An unauthorized answer signs out without recording an upload error;
                            // any other failure records the default error id.
                            if (errorCode == R.string.api_error_unauthorized) {
                                isUploadingMedia = false
                                logoutState.value = true
                            } else {
                                isUploadingMedia = false
                                mediaUploads.uploadProgress[conversationKey] = R.string.app_error_default
                            }
                        }
                    }
                }
            } finally {
                EspressoIdlingResource.release()
            }
        }
        return true
    }

    fun reset() {
        // cancelDeliveries marks every status but REJECTED as UNCONFIRMED, so it runs before the
        // statuses are cleared.
        cancelDeliveries()
        deliveries.statuses.clear()
        logoutState.value = false
        pendingWrites.clear()
        // pendingWrites was emptied just above, so this shows no failure message. It also cancels
        // a running read unless the id was already null.
        updateConnectionId(null)
        notificationModes.clear()
        requestCounts.clear()
        pendingUserCodes.clear()
        selectedUserCode = null
        selectedRevision = null
        conversation.reset()
        resetCallIntimacy()
        voiceAutoplay.startedKeys.clear()
        voiceAutoplay.endedKeys.clear()
        // Half of Long.MIN_VALUE, so a non-negative timestamp minus it still fits in a Long.
        voiceAutoplay.lastPlayedAt = Long.MIN_VALUE / 2
        conversation.messageItems.clear()
        conversation.seenMessageCodes.clear()
        conversation.messageArrivals.clear()
        conversation.messageItemsSizeLive.value = 0
        text.value = TextFieldValue()
        friendState = ""
        friendVolumeState = 0
        callState = false
        localViewState = false
        clearRemoteVideo()
        rtcTokenState.value = ""
        rtcTokenRefreshState.value = ""
        incomingNotificationMode = NotificationType.DEFAULT.mode
        outgoingNotificationMode = NotificationType.DEFAULT.mode
        modalBottomSheetTag = 0
        bottomSheetState = false
        imageMessageDetail = Message()
        selfSendNotificationState = false
        // The job is cancelled before the entries are dropped; an entry that survived would also
        // fail the job's identity check.
        uploadJob?.cancel()
        uploadJob = null
        isUploadingMedia = false
        val pendingUploadToCancel = mediaUploads.pendingUploads
        // A temp path shared by several entries goes to uploadScope only once.
        pendingUploadToCancel.values.flatMap { upload -> upload.tempPaths }
            .distinct()
            .forEach { path -> mediaUploads.uploadScope(path) }
        pendingUploadToCancel.clear()
        mediaUploads.uploadProgress.clear()
    }

    fun resetCallIntimacy() {
        // The camera preview is reset too, which moves its generation and voids pending preview
        // callbacks.
        resetCameraPreview()
        callIntimacy.active = false
        callIntimacy.partnerCode = null
        callIntimacy.target = null
        callIntimacy.reportable = false
        callIntimacy.mediaActions.clear()
        presenceSound.enabled = false
        presenceSound.directTargetCode = null
        presenceSound.presenceKey = null
        presenceSound.soundPlayed = false
    }

    fun resetCameraPreview() {
        // Unlike updateLocalPreviewState, this also resets hasRevealed and moves the generation
        // even when nothing changed.
        cameraPreviewGeneration += 1L
        cameraPreviewState = ChatCameraPreviewState(isReady = false, hasRevealed = false, hasFailed = false)
    }

    /**
     * 15초 안에 전송 확인이 오지 않으면 미확인 상태로 바꾸고 onTimeout을 호출합니다.
     */
    internal fun awaitDelivery(id: String, onTimeout: () -> Unit): Job = viewModelScope.launch {
        // onTimeout runs only when updateStatus reports a change to UNCONFIRMED; cancelling this
        // job stops it before that.
        delay(15000L)
        deliveryJobs.remove(id)
        if (deliveries.updateStatus(id, ChatDeliveryStatus.UNCONFIRMED)) {
            onTimeout()
        }
    }

    fun cancelDeliveries() {
        // Timers are cancelled first, so none of them also fires onTimeout for the deliveries
        // marked below.
        deliveryJobs.values.forEach { job -> job.cancel() }
        deliveryJobs.clear()
        // Keys are copied so statuses can change during the loop. A rejected delivery stays
        // rejected, so it is never sent again.
        deliveries.statuses.keys.toList().forEach { id ->
            if (deliveries.statuses[id] != ChatDeliveryStatus.REJECTED) {
                deliveries.updateStatus(id, ChatDeliveryStatus.UNCONFIRMED)
            }
        }
    }

}
