/*
 * Coordinates one chat screen between the websocket layer, the RTC call platform and the two view
 * models. Socket events enter through receive, which matches delivery echoes, drops duplicates,
 * plays sounds and settles notification-mode replies before passing conversation events to
 * handleChatEvents; RTC callbacks enter through onRtcEvent. All outgoing traffic goes through
 * sendMessage, where type 0 and 1 are chat messages, type 2 is temporary text such as
 * lastTypingText, and type 3 carries presence or volume strings. seenMessageCodes and the stored
 * session generation are shared state: checkSessionGeneration runs first in receive, sendMessage
 * and reconnectConversation, and wipes both caches when the service reports a new session.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Message
import com.dalbenex.eltatec.data.model.MessageType
import com.dalbenex.eltatec.data.model.NotificationMode
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.FcMessage
import com.dalbenex.eltatec.data.model.websocket.OpenConversationStruct
import com.dalbenex.eltatec.data.model.websocket.SendMessageStruct
import com.dalbenex.eltatec.data.model.websocket.SetNotificationModeResponse
import com.dalbenex.eltatec.data.websocket.service.DecodedWebSocketEvent
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.utils.LogUtil
import com.dalbenex.eltatec.utils.WebSocketClient
import java.util.LinkedHashSet

/**
 * onNewMessage is called only from receive, for type 4 messages whose sender can be resolved, with
 * that sender and the raw content.
 */
class ChatCoordinator(
    private val context: Context,
    internal val mainViewModel: MainViewModel,
    internal val chatViewModel: ChatViewModel,
    internal val webSocketClient: WebSocketClient,
    private val chatPlatform: ChatPlatform,
    private val onNewMessage: (User, String) -> Unit
) {

    // Codes of already handled messages, bounded to the most recent entries
    private val seenMessageCodes = LinkedHashSet<String>()
    /**
     * When a 2,001st distinct code is added, isDuplicateMessage evicts the oldest, so the set
     * holds at most 2,000 codes once an add returns.
     */
    private val maxSeenMessages = 2_000
    /**
     * Snapshot of the service's session generation; checkSessionGeneration compares the live value
     * against it to notice a new session.
     */
    private var sessionGeneration = mainViewModel.unifiedContentService.sessionGeneration
    /**
     * Set by startConversation and reused for every RTC token request and as the room id for voice
     * autoplay; it stays empty until a conversation starts.
     */
    var rtcChannelName = ""
        private set

    /**
     * Kept on chatViewModel.conversation rather than here, so reads and writes go straight to that
     * shared object.
     */
    private var onlineState: String
        get() = chatViewModel.conversation.onlineState
        set(value) {
            chatViewModel.conversation.onlineState = value
        }

    /**
     * Last volume glyph sent; an empty value tells the Joined handler in onRtcEvent that there is
     * nothing to resend yet.
     */
    private var volumeState: String
        get() = chatViewModel.conversation.volumeState
        set(value) {
            chatViewModel.conversation.volumeState = value
        }

    /**
     * The callback given to awaitDelivery marks the entry UNCONFIRMED; receive cancels any job
     * kept in deliveryJobs for this id once a matching new_message echo arrives.
     */
    fun trackDelivery(pending: ChatDeliveryQueue.Pending) {
        chatViewModel.awaitDelivery(pending.id) {
            chatViewModel.deliveries.confirm(pending.id, ChatDeliveryStatus.UNCONFIRMED)
        }
    }

    /**
     * Opens the conversation chosen in mainViewModel.startChat; the user argument is only used to
     * build the direct-chat channel name. The channel name is computed first because
     * beginConversation, the token request and voice autoplay all read it, and the
     * open_conversation event is sent last, after local state has been reset.
     */
    fun startConversation(user: User) {
        val startChat = mainViewModel.startChat
        // startChat.type 1 is a group chat keyed by its group code; any other type is handled as
        // direct and keyed by the contact's user code. group!! throws if a type 1 startChat has no
        // group.
        val lookupTag = if (startChat.type == 1) {
            startChat.group!!.groupCode
        } else {
            startChat.contactUser.userCode
        }
        // For a direct chat both sides build the same channel name by putting the smaller id
        // first, so ids 42 and 7 give "7_42" on either device; a group chat uses its group code.
        rtcChannelName = if (startChat.type == 1) {
            lookupTag
        } else if (user.id < startChat.contactUser.id) {
            "${user.id}_${startChat.contactUser.id}"
        } else {
            "${startChat.contactUser.id}_${user.id}"
        }
        chatViewModel.conversation.beginConversation(
            target = lookupTag,
            type = startChat.type,
            channel = rtcChannelName
        )
        // Resets the call speech state and re-registers the RTC handler for the new session
        chatPlatform.rebindRtcHandler()
        chatViewModel.updateTarget(lookupTag)
        chatViewModel.resetConversationState()
        // Both trackers are re-enabled and pointed at the contact so updatePresence can play cues
        // and report intimacy changes for this partner.
        chatViewModel.callIntimacy.active = true
        chatViewModel.callIntimacy.updateTarget(startChat.type, startChat.contactUser.userCode)
        chatViewModel.presenceSound.enabled = true
        chatViewModel.presenceSound.updatePresence(startChat.type, startChat.contactUser.userCode)
        // Clearing the stored glyph means the first audio-level reading is always sent, since
        // every glyph updateVolumeState computes differs from it.
        volumeState = ""
        chatViewModel.updateFriendVolume(0)
        // This initial request passes false, while the token refresh paths in onRtcEvent pass
        // true.
        chatViewModel.requestRtcToken(rtcChannelName, false)
        // Forced so the presence string goes out even if onlineState already reads IN CONVERSATION
        // from an earlier conversation.
        updateOnlineState("IN CONVERSATION", true)
        mainViewModel.onConversationOpened()
        // A later incoming open_conversation for the same target is what handleChatEvents uses to
        // load the voice limit, notification mode and message history.
        webSocketClient.sendEvent(
            OpenConversationStruct(
                type = startChat.type,
                code = lookupTag
            ),
            "open_conversation",
            false
        )
    }

    /**
     * The generation check drops late failures from an older camera session; only when
     * markCameraPreviewFailed accepts the generation are preview and video turned off and the
     * error message shown with a 2_000L duration.
     */
    fun onCameraFailed(generation: Long) {
        if (!chatViewModel.markCameraPreviewFailed(generation)) return
        chatViewModel.updateLocalPreviewState(false)
        chatPlatform.setVideoEnabled(false)
        mainViewModel.showMessage(
            resolveString(R.string.camera_preview_failure),
            InterfaceSoundCue.Error,
            2_000L
        )
    }

    /**
     * Returns the open conversation as (type, code) only while frontLayerContentSign is 1: type 1
     * pairs with the group code, any other type gives 0 with the contact's user code, and a blank
     * code gives null. For example, a direct chat with contact code "u9" yields 0 to "u9".
     */
    fun getConversationTarget(): Pair<Int, String>? {
        if (mainViewModel.frontLayerContentSign != 1) return null
        return if (mainViewModel.startChat.type == 1) {
            val groupCode = mainViewModel.startChat.group?.groupCode.orEmpty()
            if (groupCode.isBlank()) null else 1 to groupCode
        } else {
            val userCode = mainViewModel.startChat.contactUser.userCode
            if (userCode.isBlank()) null else 0 to userCode
        }
    }

    fun resolveString(resId: Int): String = context.getString(resId)

    /**
     * Applies conversation events to the open screen. new_message payloads are used only when
     * socketFilterCode matches their sender or target; payload.type 0 and 1 become chat items, 2
     * is temporary text and 3 carries presence and volume strings.
     */
    fun handleChatEvents(data: DecodedWebSocketEvent, type: String) {
        when (type) {
            "new_message" -> {
                val payload = data.event<FcMessage>()
                if (mainViewModel.socketFilterCode.value == payload.userCode || mainViewModel.socketFilterCode.value == payload.targetCode) {
                    when (payload.type) {
                        0, 1 -> {
                            // mediaType 0 to 3 map to text, IMAGE, DYNAMICLAYOUT and VOICE; any
                            // other value returns from the whole handler without adding anything.
                            val message = when (payload.mediaType) {
                                0 -> Message(content = payload.content, message = payload)
                                1 -> Message(content = payload.content, type = MessageType.IMAGE, message = payload)
                                2 -> Message(content = payload.content, type = MessageType.DYNAMICLAYOUT, message = payload)
                                3 -> Message(content = payload.content, type = MessageType.VOICE, message = payload)
                                else -> null
                            }
                            val validMessage = message ?: return
                            chatViewModel.addMessageItem(validMessage)
                            // Only voice messages from other users are queued for autoplay, and
                            // only when the content parses into a playable ChatVoice; a missing
                            // duration becomes 0.0 and a missing URL an empty string.
                            if (validMessage.type == MessageType.VOICE && payload.userCode !=
                                mainViewModel.userState.value.userCode
                            ) {
                                val voice = ChatVoice.fromJson(payload.content)
                                    ?.takeIf(ChatVoice::playable)
                                    ?: return
                                chatViewModel.voiceAutoplay.enqueue(
                                    messageCode = payload.messageCode.trim(),
                                    audioUrl = voice.audioUrl.orEmpty(),
                                    duration = voice.duration ?: 0.0,
                                    roomId = rtcChannelName
                                )
                            }
                        }
                        2 -> {
                            // Empty type 2 content removes that sender's messages; any other
                            // content is shown as a temporary item.
                            if (payload.content == "") {
                                chatViewModel.removeMessagesBySender(payload.userCode)
                            } else {
                                chatViewModel.addMessageItem(
                                    Message(content = payload.content, isTemp = true, message = payload)
                                )
                            }
                        }
                        // In a group each presence string updates the member's row; in a direct
                        // chat friendState is rewritten only when it differs from the new label.
                        3 -> when (payload.content) {
                            "IN CONVERSATION" -> {
                                updatePresence(payload.userCode, true)
                                if (mainViewModel.startChat.type == 1) {
                                    mainViewModel.updateMemberState(payload.userCode, resolveString(R.string.streate_get_in))
                                } else {
                                    if (resolveString(R.string.streate_get_in) != chatViewModel.friendState) {
                                        // Moving out of the streate_background label refreshes the
                                        // remote video before the label changes.
                                        if (resolveString(R.string.streate_background) == chatViewModel.friendState) {
                                            chatPlatform.refreshRemoteVideo()
                                        }
                                        chatViewModel.updateFriendName(resolveString(R.string.streate_get_in))
                                    }
                                }
                            }
                            "OUT OF CONVERSATION" -> {
                                // updatePresence runs for each presence string before the group or
                                // direct branch, so cues and intimacy reports fire for both chat
                                // types.
                                updatePresence(payload.userCode, false)
                                if (mainViewModel.startChat.type == 1) {
                                    mainViewModel.updateMemberVolume(0, payload.userCode)
                                    mainViewModel.updateMemberState(payload.userCode, resolveString(R.string.streate_none))
                                } else {
                                    if (resolveString(R.string.streate_none) != chatViewModel.friendState) {
                                        chatViewModel.updateFriendName(resolveString(R.string.streate_none))
                                        chatViewModel.updateFriendVolume(0)
                                    }
                                }
                            }
                            "CONVERSATION INTERRUPTED BY SYSTEM" -> {
                                updatePresence(payload.userCode, false)
                                // An interrupted group member is shown as streate_none, while a
                                // direct friend gets the separate streate_interrupted label.
                                if (mainViewModel.startChat.type == 1) {
                                    mainViewModel.updateMemberState(payload.userCode, resolveString(R.string.streate_none))
                                } else {
                                    if (resolveString(R.string.streate_interrupted) != chatViewModel.friendState) {
                                        chatViewModel.updateFriendName(resolveString(R.string.streate_interrupted))
                                    }
                                }
                            }
                            "APP IN THE BACKGROUND" -> {
                                // Background still counts as in the call for updatePresence, so no
                                // Left cue plays.
                                updatePresence(payload.userCode, true)
                                if (mainViewModel.startChat.type == 1) {
                                    mainViewModel.updateMemberState(payload.userCode, resolveString(R.string.streate_background))
                                } else {
                                    if (resolveString(R.string.streate_background) != chatViewModel.friendState) {
                                        chatPlatform.refreshRemoteVideo()
                                        chatViewModel.updateFriendName(resolveString(R.string.streate_background))
                                    }
                                }
                            }
                            "🔇" -> {
                                // The five glyphs map to volume levels 1 to 5 in the order
                                // updateVolumeState produces them; groups always update the
                                // member, direct chats only when friendVolumeState changes.
                                if (mainViewModel.startChat.type == 1) {
                                    mainViewModel.updateMemberVolume(1, payload.userCode)
                                } else {
                                    if (chatViewModel.friendVolumeState != 1) chatViewModel.updateFriendVolume(1)
                                }
                            }
                            "🔈" -> {
                                if (mainViewModel.startChat.type == 1) {
                                    mainViewModel.updateMemberVolume(2, payload.userCode)
                                } else {
                                    if (chatViewModel.friendVolumeState != 2) chatViewModel.updateFriendVolume(2)
                                }
                            }
                            "🔉" -> {
                                if (mainViewModel.startChat.type == 1) {
                                    mainViewModel.updateMemberVolume(3, payload.userCode)
                                } else {
                                    if (chatViewModel.friendVolumeState != 3) chatViewModel.updateFriendVolume(3)
                                }
                            }
                            "🔊" -> {
                                if (mainViewModel.startChat.type == 1) {
                                    mainViewModel.updateMemberVolume(4, payload.userCode)
                                } else {
                                    if (chatViewModel.friendVolumeState != 4) chatViewModel.updateFriendVolume(4)
                                }
                            }
                            "🎧" -> {
                                if (mainViewModel.startChat.type == 1) {
                                    mainViewModel.updateMemberVolume(5, payload.userCode)
                                } else {
                                    if (chatViewModel.friendVolumeState != 5) chatViewModel.updateFriendVolume(5)
                                }
                            }
                        }
                    }
                }
            }
            "open_conversation" -> {
                val payload = data.event<OpenConversationStruct>()
                val targetType = payload.type
                val targetCode = payload.code
                // Accepted only while a chat is in front and the payload's type and code match
                // startChat, so a reply for a conversation already left is ignored.
                if (mainViewModel.frontLayerContentSign != 1 || targetCode.isBlank()) return
                if (targetType == 1) {
                    if (mainViewModel.startChat.type != 1 || mainViewModel.startChat.group?.groupCode != targetCode) return
                } else if (mainViewModel.startChat.type != 0 || mainViewModel.startChat.contactUser.userCode != targetCode) {
                    return
                }
                // A zero, negative or missing maximum is stored as null.
                chatViewModel.voiceMessageMaxSeconds = payload.voiceMessageMaxSeconds?.takeIf { it > 0.0 }
                // A full notificationMode wins; otherwise the incoming mode alone is combined with
                // the current outgoing mode, and with neither nothing is applied.
                val snapshot = payload.notificationMode
                    ?: payload.incomingNotificationMode?.let { incoming ->
                        NotificationMode(
                            incomingNotificationMode = incoming.toInt(),
                            outgoingNotificationMode = chatViewModel.outgoingNotificationMode
                        )
                    }
                if (snapshot != null) {
                    chatViewModel.applyNotificationModeIfCurrent(payload.code, snapshot)
                }
                val snapshotMessages = arrayListOf<Message>()
                payload.messageList.orEmpty().forEach { item ->
                    // Records the code so a later live copy of this message is skipped
                    isDuplicateMessage(item)
                    val message = when (item.mediaType) {
                        0 -> Message(content = item.content, message = item)
                        1 -> Message(content = item.content, type = MessageType.IMAGE, message = item)
                        2 -> Message(content = item.content, type = MessageType.DYNAMICLAYOUT, message = item)
                        3 -> Message(content = item.content, type = MessageType.VOICE, message = item)
                        else -> null
                    }
                    if (message != null) {
                        snapshotMessages += message
                    }
                }
                // An empty or missing history leaves the current message list untouched.
                if (snapshotMessages.size > 0) {
                    chatViewModel.mergeMessageSnapshot(snapshotMessages)
                }
            }
        }
    }

    /**
     * Muted wins; otherwise exactly 0.0 gives 🔇, up to 0.25 🔈, up to 0.5 🔉 and anything above 🔊.
     * For example 0.3 gives 🔉, and a second 0.3 returns before sending, so only changes reach the
     * socket.
     */
    fun updateVolumeState(audioLevel: Double, userMuted: Boolean) {
        val newState = when {
            userMuted -> "🎧"
            audioLevel == 0.0 -> "🔇"
            audioLevel <= 0.25 -> "🔈"
            audioLevel <= 0.5 -> "🔉"
            else -> "🔊"
        }
        if (volumeState == newState) return
        volumeState = newState
        // Sent as type 3 without force, so sendMessage drops it while friendState is streate_none,
        // streate_proxy or streate_unavailable.
        sendMessage(newState, 3)
    }

    fun onRtcEvent(event: ChatRtcEvent) {
        when (event) {
            is ChatRtcEvent.CameraFrame -> chatViewModel.markCameraPreviewReady(
                event.cameraGeneration
            )
            is ChatRtcEvent.CameraFailed -> onCameraFailed(event.cameraGeneration)
            is ChatRtcEvent.Joined -> {
                chatPlatform.attachVideo(event.uid)
                // In a direct chat, joining the call switches self-send notification off if it was
                // on.
                if (mainViewModel.startChat.type != 1 && chatViewModel.selfSendNotificationState) {
                    chatViewModel.updateSelfSendNotificationEnabled(false)
                }
                // Forced resends let the partner catch up on presence, volume and typing text
                // after joining; skipped entirely while the socket is down.
                if (webSocketClient.connectStatus) {
                    sendMessage(onlineState, 3, force = true)
                    if (volumeState.isNotEmpty()) {
                        sendMessage(volumeState, 3, force = true)
                    }
                    sendMessage(chatViewModel.conversation.lastTypingText, 2, force = true)
                }
            }
            is ChatRtcEvent.Left -> {
                chatViewModel.updateRemoteVideoParticipant(event.uid, event.userCode, false)
                if (mainViewModel.startChat.type == 1) {
                    mainViewModel.updateMemberState(event.userCode, resolveString(R.string.streate_none))
                    mainViewModel.updateMemberVolume(0, event.userCode)
                } else {
                    // A direct friend already labelled streate_proxy or streate_unavailable keeps
                    // that label; the volume is zeroed either way.
                    val blocked = chatViewModel.friendState == resolveString(R.string.streate_proxy) ||
                        chatViewModel.friendState == resolveString(R.string.streate_unavailable)
                    if (!blocked) {
                        chatViewModel.updateFriendName(resolveString(R.string.streate_none))
                    }
                    chatViewModel.updateFriendVolume(0)
                }
            }
            is ChatRtcEvent.Video -> {
                if (event.enabled) chatPlatform.attachVideo(event.uid)
                chatViewModel.updateRemoteVideoParticipant(
                    uid = event.uid,
                    userCode = event.userCode,
                    active = event.enabled
                )
            }
            // Refreshes pass true, unlike the initial request in startConversation.
            ChatRtcEvent.RefreshToken -> chatViewModel.requestRtcToken(rtcChannelName, true)
            ChatRtcEvent.Connection.TokenExpired -> {
                showConnectionState(R.string.streate_proxy)
                chatViewModel.requestRtcToken(rtcChannelName, true)
            }
            ChatRtcEvent.Connection.Joined -> {
                showConnectionState(R.string.streate_none)
            }
            ChatRtcEvent.Connection.Connecting -> showConnectionState(R.string.streate_proxy)
            ChatRtcEvent.Connection.Failed -> showConnectionState(R.string.streate_unavailable)
            is ChatRtcEvent.Error -> {
                LogUtil.e(event.code.toString())
            }
        }
    }

    /**
     * A connection label only replaces an empty friendState or another connection label, so
     * presence labels stay. For example, Failed while friendState is streate_get_in changes
     * nothing, and Connection.Joined clears a proxy label to streate_none.
     */
    fun showConnectionState(resId: Int) {
        val replaceable = setOf(
            "",
            resolveString(R.string.streate_proxy),
            resolveString(R.string.streate_unavailable)
        )
        if (chatViewModel.friendState in replaceable) {
            chatViewModel.updateFriendName(resolveString(resId))
        }
    }

    /**
     * connectionId is used only to match get_notification_mode replies to the read that asked for
     * them.
     */
    fun receive(message: DecodedWebSocketEvent, connectionId: Long) {
        checkSessionGeneration()
        when (message.type) {
            "open_conversation" -> {
                if (mainViewModel.frontLayerContentSign != 1) return
                handleChatEvents(message, message.type)
            }
            "new_message" -> {
                val payload = message.event<FcMessage>()
                val pendingById = chatViewModel.deliveries.pendingById
                // An echo of our own send is matched to its pending delivery by requestId and must
                // agree on sender, target, type and mediaType and carry a message code; only then
                // is the pending entry removed and its job cancelled.
                val delivery = message.requestId?.let { pendingById[it] }
                    ?.takeIf { pending ->
                        payload.userCode == pending.sender &&
                            payload.targetCode == pending.payload.targetCode &&
                            payload.type == pending.payload.type &&
                            payload.mediaType == pending.payload.mediaType &&
                            payload.messageCode.isNotBlank()
                    }
                    ?.also { pendingById.remove(it.id) }
                delivery?.let { chatViewModel.deliveryJobs.remove(it.id)?.cancel() }
                // The duplicate check runs after the delivery match, so a repeated echo still
                // clears its pending entry before being dropped.
                if (isDuplicateMessage(payload)) return
                when (payload.type) {
                    0 -> {
                        // A type 0 message plays the receive sound only when neither its sender
                        // nor its target is the filtered conversation; type 1 checks the target
                        // code alone.
                        if (mainViewModel.socketFilterCode.value != payload.userCode &&
                            mainViewModel.socketFilterCode.value != payload.targetCode
                        ) {
                            SemanticInterfaceSounds.play(context, InterfaceSoundCue.Receive)
                        }
                    }
                    1 -> {
                        if (mainViewModel.socketFilterCode.value != payload.targetCode) {
                            SemanticInterfaceSounds.play(context, InterfaceSoundCue.Receive)
                        }
                    }
                    4 -> {
                        // The sender is looked up in the matching group's members first, then
                        // checked against the current user, then passed to findUser; if all fail
                        // no callback runs.
                        val sender = mainViewModel.groupItems
                            .firstOrNull { payload.targetCode == it.groupCode }
                            ?.users
                            ?.firstOrNull { payload.userCode == it.userCode }
                            ?: if (payload.userCode == mainViewModel.userState.value.userCode) {
                                mainViewModel.userState.value
                            } else {
                                mainViewModel.findUser(payload.userCode)
                            }
                        sender?.let { onNewMessage(it, payload.content) }
                    }
                }
                // Sounds and onNewMessage above run even with no chat in front; only the screen
                // update needs frontLayerContentSign 1.
                if (mainViewModel.frontLayerContentSign != 1) return
                handleChatEvents(message, message.type)
            }
            "set_notification_mode" -> {
                // A reply that cannot be decoded, or that reports failure, cancels the pending
                // write for its requestId; a success without a requestId or without a matching
                // pending write is ignored.
                val response = runCatching {
                    message.event<SetNotificationModeResponse>()
                }.getOrNull()
                if (response == null) {
                    chatViewModel.cancelNotificationModeWrite(message.requestId)
                    return
                }
                val requestId = message.requestId
                if (!response.success) {
                    chatViewModel.cancelNotificationModeWrite(requestId)
                    return
                }
                if (requestId == null) return
                val pending = chatViewModel.pendingWrites.remove(requestId) ?: return
                chatViewModel.pendingUserCodes.remove(pending.userCode)
                // Each confirmed write bumps this user's count; get_notification_mode compares it
                // with a read's revision to discard reads started before the write.
                chatViewModel.requestCounts[pending.userCode] =
                    (chatViewModel.requestCounts[pending.userCode] ?: 0L) + 1L
                // The server's value is used only within 0..2, otherwise the requested one; for
                // example server 5 with a pending 1 stores 1 and plays ToggleOn.
                val notification = response.incomingNotificationMode
                    ?.takeIf { it in 0..2 }
                    ?: pending.notification
                val current = chatViewModel.notificationModes[pending.userCode]
                    ?: NotificationMode()
                val confirmed = current.copy(
                    incomingNotificationMode = notification,
                    outgoingNotificationMode =
                        response.outgoingNotificationMode ?: current.outgoingNotificationMode
                )
                chatViewModel.updateNotificationMode(pending.userCode, confirmed)
                val cue = when (notification) {
                    0 -> InterfaceSoundCue.Select
                    1 -> InterfaceSoundCue.ToggleOn
                    2 -> InterfaceSoundCue.ToggleOff
                    else -> null
                }
                if (cue != null) {
                    SemanticInterfaceSounds.play(EltaTecApplication.context, cue)
                }
            }
            "get_notification_mode" -> {
                val mode = runCatching {
                    message.event<NotificationMode>()
                }.getOrNull() ?: return
                // Only the read started on this same connection is honoured; replies from an
                // earlier socket are dropped without clearing the read.
                val read = chatViewModel.notificationModeRead
                    ?.takeIf { it.connectionId == connectionId }
                    ?: return
                chatViewModel.notificationModeJob?.cancel()
                chatViewModel.notificationModeJob = null
                chatViewModel.notificationModeRead = null
                // The result is applied only if the read has not expired and no write for that
                // user was confirmed since it began.
                if (!read.expired &&
                    read.revision ==
                    (chatViewModel.requestCounts[read.userCode] ?: 0L)
                ) {
                    chatViewModel.updateNotificationMode(read.userCode, mode)
                }
                // A user queued while this read was in flight is requested next, so reads run one
                // at a time.
                val pending = chatViewModel.pendingUserCode
                chatViewModel.pendingUserCode = null
                pending?.let(chatViewModel::requestNotificationMode)
            }
        }
    }

    fun updateOnlineState(state: String, force: Boolean) {
        // The send itself is always forced, so a changed or forced state reaches the socket
        // whatever friendState is.
        if (onlineState == state && !force) return
        onlineState = state
        sendMessage(state, 3, force = true)
    }

    /**
     * After a socket reconnect: clears view-model state, resends due deliveries owned by the
     * current user, marking each accepted one SENDING and tracking it again, then reopens the
     * conversation and rebroadcasts presence. With no chat in front it stops after the resends.
     */
    fun reconnectConversation() {
        checkSessionGeneration()
        chatViewModel.reset()
        chatViewModel.deliveries
            .dueOwnedByCurrentUser(mainViewModel.userState.value.userCode)
            .forEach { pending ->
                if (webSocketClient.sendMessage(pending.payload, pending.id)) {
                    chatViewModel.deliveries.confirm(
                        pending.id,
                        ChatDeliveryStatus.SENDING
                    )
                    trackDelivery(pending)
                }
            }
        val (targetType, targetCode) = getConversationTarget() ?: return
        chatViewModel.updateTarget(targetCode)
        webSocketClient.sendEvent(
            OpenConversationStruct(
                type = targetType,
                code = targetCode
            ),
            "open_conversation",
            false
        )
        updateOnlineState(onlineState, true)
    }

    /**
     * Audio and video go off before the presence string, which is not forced, so repeated
     * interruptions send it once.
     */
    fun onCallInterrupted() {
        chatViewModel.updateFriendVideoCallState(false)
        chatPlatform.setAudioEnabled(false)
        chatViewModel.updateLocalPreviewState(false)
        chatPlatform.setVideoEnabled(false)
        updateOnlineState("CONVERSATION INTERRUPTED BY SYSTEM", false)
    }

    /**
     * Plays entry and exit cues only for the direct target and only when the played flag flips;
     * two IN CONVERSATION events in a row play Expand once. Then, for the intimacy partner alone,
     * records whether they are in the call and sends whatever reports drainReports returns.
     */
    fun updatePresence(userCode: String, isInCall: Boolean) {
        val startChat = mainViewModel.startChat
        val presenceSound = chatViewModel.presenceSound
        val cue = if (presenceSound.enabled) {
            presenceSound.updatePresence(startChat.type, startChat.contactUser.userCode)
            val directCode = presenceSound.directTargetCode
            if (directCode != null && userCode == directCode && presenceSound.soundPlayed != isInCall) {
                presenceSound.soundPlayed = isInCall
                if (isInCall) DirectChatPresenceCue.Entered else DirectChatPresenceCue.Left
            } else {
                null
            }
        } else {
            null
        }
        when (cue) {
            DirectChatPresenceCue.Entered -> SemanticInterfaceSounds.play(context, InterfaceSoundCue.Expand)
            DirectChatPresenceCue.Left -> SemanticInterfaceSounds.play(context, InterfaceSoundCue.Collapse)
            null -> Unit
        }
        val connected = webSocketClient.connectStatus
        val callIntimacy = chatViewModel.callIntimacy
        val reports: List<ChatCallIntimacyReport> = if (!callIntimacy.active) {
            emptyList()
        } else {
            callIntimacy.updateTarget(startChat.type, startChat.contactUser.userCode)
            val partnerCode = callIntimacy.partnerCode
            if (partnerCode == null || userCode != partnerCode) {
                emptyList()
            } else {
                callIntimacy.reportable = isInCall
                callIntimacy.drainReports(connected)
            }
        }
        reports.forEach { report ->
            webSocketClient.sendNotifyIntimacyChange(report.partnerCode, report.action)
        }
    }

    /**
     * On a new session generation, clears the dedup codes, view-model state and pending deliveries
     * so nothing from the old session is matched or resent.
     */
    fun checkSessionGeneration() {
        val generation = mainViewModel.unifiedContentService.sessionGeneration
        if (sessionGeneration == generation) return
        seenMessageCodes.clear()
        chatViewModel.reset()
        chatViewModel.deliveries.pendingById.clear()
        sessionGeneration = generation
    }

    /**
     * Only chat messages (type 0 or 1) with a non-blank trimmed code are tracked; every other
     * message is never a duplicate. Returns true from the second sighting of a code on.
     */
    fun isDuplicateMessage(message: FcMessage): Boolean {
        if (message.type != 0 && message.type != 1) return false
        val code = message.messageCode.trim()
        if (code.isBlank()) return false
        if (!seenMessageCodes.add(code)) return true
        // Evict the oldest code once the cache is full
        if (seenMessageCodes.size > maxSeenMessages) {
            seenMessageCodes.firstOrNull()?.let(seenMessageCodes::remove)
        }
        return false
    }

    /**
     * quote defaults to the content being quoted, targetCode to the conversation target and
     * notification to 1 or 0 from selfSendNotificationState. Returns true only when the socket
     * accepted a payload, and only then does onSuccess run.
     */
    fun sendMessage(
        content: String,
        type: Int,
        mediaType: Int = 0,
        force: Boolean = false,
        quote: UnifiedContentQuote? = mainViewModel.quotingUnifiedContent,
        targetCode: String? = null,
        notification: Int? = null,
        onSuccess: () -> Unit = {}
    ): Boolean {
        checkSessionGeneration()
        val session = chatViewModel.conversation
        val friendStateBlocksMessages = setOf(
            resolveString(R.string.streate_none),
            resolveString(R.string.streate_proxy),
            resolveString(R.string.streate_unavailable)
        ).contains(chatViewModel.friendState)
        var sent = false
        val shouldNotifyUser = notification ?: if (chatViewModel.selfSendNotificationState) 1 else 0
        // Each attempt is added to the delivery queue before sending, so a rejected send still
        // leaves a pending entry.
        val deliver: (SendMessageStruct) -> Boolean = { payload ->
            val pending = chatViewModel.deliveries.add(payload, mainViewModel.userState.value.userCode)
            val delivered = webSocketClient.sendMessage(payload, pending.id)
            if (delivered) {
                trackDelivery(pending)
                // The quote is cleared only after the socket accepted a chat message (type 0 or 1),
                // so a failed send keeps it for a retry and a presence or typing state leaves it.
                if (quote != null && type < 2) mainViewModel.quotingUnifiedContent = null
            }
            delivered
        }
        // Chat messages always go out; state messages only while the friend is reachable or when forced
        if (type == 0 || type == 1 || !friendStateBlocksMessages || force) {
            // A blank target sends nothing, and the method returns false.
            val resolvedTargetCode = targetCode ?: session.targetCode
            if (resolvedTargetCode.isNotBlank()) {
                // When a quote is attached the payload names its kind as "content" together with
                // the quote's contentCode; otherwise both fields are null.
                sent = deliver(
                    SendMessageStruct(
                        resolvedTargetCode,
                        type,
                        mediaType,
                        content,
                        shouldNotifyUser,
                        if (quote == null) null else "content",
                        quote?.contentCode
                    )
                )
            }
        }

        if (sent) {
            // The send sound plays only for chat messages with mediaType 0, 1 or 3; mediaType 2
            // goes out silently.
            if ((type == 0 || type == 1) &&
                (mediaType == 0 || mediaType == 1 || mediaType == 3)
            ) {
                SemanticInterfaceSounds.play(
                    context,
                    InterfaceSoundCue.Send
                )
            }
            onSuccess()
        }

        return sent
    }
}
