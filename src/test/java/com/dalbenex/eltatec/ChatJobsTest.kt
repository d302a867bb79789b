package com.dalbenex.eltatec

import com.dalbenex.eltatec.stub.media.ShadowNativeSoundPool
import com.dalbenex.eltatec.ui.component.main.MainCaptureLambda
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.ShortSoundEffectPlayer
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import android.Manifest
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.TextFieldValue
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.stub.backend.GroupRec
import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState
import com.dalbenex.eltatec.ui.component.chat.ChatTask
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.chat.ChatVoice
import com.dalbenex.eltatec.ui.component.chat.GroupStatusToggle
import com.dalbenex.eltatec.ui.component.chat.submitInputFromState
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback
import com.dalbenex.eltatec.ui.component.common.voice.VoiceTake
import com.dalbenex.eltatec.ui.component.main.MediaSelectionTarget
import com.dalbenex.eltatec.ui.component.main.SelectedMediaKind
import com.dalbenex.eltatec.ui.component.main.UploadUrlsSendFunction
import com.dalbenex.eltatec.ui.component.main.acceptComposerMedia
import com.dalbenex.eltatec.ui.component.main.buildMediaSelectionContext
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.google.gson.JsonObject
import io.agora.rtc2.Constants
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatJobsTest : BehindGate() {
    private val focus = object : FocusManager {
        override fun clearFocus(force: Boolean) = Unit
        override fun moveFocus(focusDirection: androidx.compose.ui.focus.FocusDirection) = false
    }

    /** What the chat's input does on Enter, with the app's senders (MainActivity.enqueueChatMessage, the voice send). */
    private fun submit(text: String) {
        chat.text.value = TextFieldValue(text)
        submitInputFromState(chat.text, focus, chat, main, { coordinator.sendMessage(it, chat.conversation.type, 3) }) {
            coordinator.sendMessage(it.content, chat.conversation.type, quote = it.quotedUnifiedContent)
        }
    }

    /** What opening a chat from the contacts does, then MainActivity's start of the conversation. */
    private fun openChatWith(peer: Peer) {
        main.selectUserCode(peer.userCode)
        main.showChatPresentation(ChatPresentationState(0, User(userCode = peer.userCode)))
        main.setFrontLayerContent(1)
        coordinator.startConversation(main.userState.value)
    }

    private fun text(to: String, content: String, mediaType: Int = 0) = JsonObject().apply {
        addProperty("targetCode", to); addProperty("type", 0); addProperty("mediaType", mediaType)
        addProperty("content", content); addProperty("isSendNotification", 0)
    }

    private fun JsonObject.payload() = getAsJsonObject("payload")

    /** The next chat message (type 0) the peer receives, past the presence states. */
    private fun Peer.nextChat(): JsonObject {
        while (true) next("new_message").payload().takeIf { it.get("type").asInt == 0 }?.let { return it }
    }

    @Test
    fun openConversationShowsItsHistoryAndThePeersNewMessages() {
        val peer = Peer()
        logIn()
        val me = backend.state.phoneToUser.getValue(phone)
        peer.send("send_message", text(me, "earlier words"))
        peer.next("new_message")
        connect()
        openChatWith(peer)
        await("history") { chat.messageItems.any { it.content == "earlier words" } }
        peer.send("send_message", text(me, "fresh words"))
        await("the peer's new message") { chat.messageItems.any { it.content == "fresh words" } }
        peer.close()
    }

    @Test
    fun blankTextIsNotSentAndARefusedTextIsKept() {
        val peer = Peer()
        logInAndConnect()
        submit("no conversation yet")
        assertEquals("refused without a conversation", "no conversation yet", chat.text.value.text)
        openChatWith(peer)
        submit("   ")
        assertEquals("", chat.text.value.text)
        assertTrue(chat.deliveries.pendingById.values.none { it.payload.type == 0 })
        // The peer blocks me: the server refuses the text and it comes back into the input.
        peer.send("set_contact_category", JsonObject().apply {
            addProperty("userCode", main.userState.value.userCode); addProperty("contactCategory", "blocklist")
        })
        peer.next("set_contact_category")
        submit("are you there")
        await("refused text back in the input") { chat.text.value.text == "are you there" }
        peer.close()
    }

    @Test
    fun quotedContentGoesOutWithTheMessage() {
        val peer = Peer()
        logInAndConnect()
        openChatWith(peer)
        main.quotingUnifiedContent = UnifiedContentQuote("quoted-code", "text", "a post", createTime = "2026-12-16 10:00:00",
            contentUserCode = peer.userCode)
        submit("look at this")
        val got = peer.nextChat()
        assertEquals("look at this", got.get("content").asString)
        assertEquals("quoted-code", got.get("referenceId").asString)
        assertNull(main.quotingUnifiedContent)
        peer.close()
    }

    @Test
    fun voiceMessageIsRecordedWithItsTranscriptSentAndPlayed() {
        val peer = Peer()
        logInAndConnect()
        openChatWith(peer)
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val take = VoiceTake(activity, "zh-CN", File(activity.cacheDir, "voice"))
        assertTrue(take.start())
        await("audio captured") { take.samplesRecorded > 0 }
        shadowOf(take.recognizer).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("see you at noon"))
        })
        val result = runBlocking { take.stop() }!!
        assertEquals("see you at noon", result.text)
        // Robolectric's MediaRecorder writes no file: the take gets the bytes its encoder would have written.
        if (!result.file.exists()) result.file.writeBytes(ByteArray(2048) { it.toByte() })
        chat.replaceVoiceDraft(ChatViewModel.VoiceDraft(result.file, result.duration))
        submit(result.text)
        val sent = peer.nextChat()
        assertEquals(3, sent.get("mediaType").asInt)
        val voice = ChatVoice.fromJson(sent.get("content").asString)!!
        assertEquals("see you at noon", voice.text)
        assertTrue(voice.audioUrl!!.startsWith(backend.baseUrl + "files/"))
        assertNull(chat.voiceDraft)

        // The peer's voice message waits for autoplay, and a tap plays it.
        peer.send("send_message", text(main.userState.value.userCode, sent.get("content").asString, 3))
        await("voice queued for autoplay") { chat.voiceAutoplay.queue.isNotEmpty() }
        val code = chat.voiceAutoplay.queue.single().messageCode
        ChatTask(activity, false, {}, "chat:$code", voice)()
        assertEquals("chat:$code", VoicePlayback.current?.key)
        VoicePlayback.stopIfActive()
        peer.close()
    }

    private fun picture(name: String): Uri =
        Uri.fromFile(File(activity.cacheDir, name).apply { writeBytes(ByteArray(4096) { (it * 7).toByte() }) })

    @Test
    fun picturesAreUploadedAndSentToThePeer() {
        val peer = Peer()
        logInAndConnect()
        openChatWith(peer)
        chat.sendImages(activity, listOf(picture("a.webp"), picture("b.webp")), main) { key, parts, paths ->
            // What ChatFileSender hands on: the upload, then the URLs as one image message.
            chat.sendMessageFiles(key, parts, paths, UploadUrlsSendFunction(activity, 0, null, peer.userCode, 0))
        }
        val got = peer.nextChat()
        assertEquals(1, got.get("mediaType").asInt)
        val urls = got.get("content").asString.split('&')
        assertEquals(2, urls.size)
        assertTrue(urls.all { it.startsWith(backend.baseUrl + "files/") })
        peer.close()
    }

    @Test
    fun picturesAreRefusedWithoutFilesConversationOrWhileAnUploadRuns() {
        val peer = Peer()
        logInAndConnect()
        var handedOn = 0
        chat.sendImages(activity, listOf(picture("c.webp")), main) { _, _, _ -> handedOn++; true }
        openChatWith(peer)
        chat.sendImages(activity, listOf(Uri.fromFile(File(activity.cacheDir, "missing.webp"))), main) { _, _, _ -> handedOn++; true }
        settle(500)
        assertEquals("no conversation, or no readable file: nothing handed on", 0, handedOn)
        val part = MultipartBody.Part.createFormData("files", "d.webp", ByteArray(16).let { okhttp3.RequestBody.create(null, it) })
        assertFalse(chat.sendMessageFiles("", listOf(part), emptyList()) { true })
        assertFalse(chat.sendMessageFiles("k", emptyList(), emptyList()) { true })
        assertTrue(chat.sendMessageFiles("k", listOf(part), emptyList()) { true })
        assertFalse("an upload runs", chat.sendMessageFiles("k", listOf(part), emptyList()) { true })
        peer.close()
    }

    @Test
    fun composerPictureUploadsInChunksOverTheSocket() {
        logInAndConnect()
        main.activityPanelPage = ActivityPanelPage.Create
        val bytes = ByteArray(300 * 1024) { (it % 251).toByte() } // two chunks of the server's 256 KiB
        val ticket = main.mediaSelections.requestTicket(
            main.buildMediaSelectionContext(MediaSelectionTarget.Composer, SelectedMediaKind.Image))
        main.acceptComposerMedia(ticket, listOf(Uri.fromFile(File(activity.cacheDir, "big.jpg").apply { writeBytes(bytes) })))
        await("session named") { main.activeContentUploadSessionId != null }
        val session = main.activeContentUploadSessionId!!
        await("upload complete") { session !in main.contentUpload.sessionIds }
        assertTrue(synchronized(backend.state.lock) { backend.state.files.values.any { it.second.contentEquals(bytes) } })
    }

    @Test
    fun groupStatusTogglesAreSaved() {
        logIn()
        val me = backend.state.phoneToUser.getValue(phone)
        val code = "grp-$me"
        synchronized(backend.state.lock) {
            backend.state.groups[code] = GroupRec(90_000 + phone.takeLast(4).toInt(), code, me, "team").apply {
                members[me] = JsonObject().apply { addProperty("groupRole", "owner") }
            }
        }
        connect()
        await("group loaded") { main.groupItems.any { it.groupCode == code } }
        val presented = ChatPresentationState(1, group = main.groupItems.first { it.groupCode == code })
        GroupStatusToggle(activity, presented, main, mutableStateOf(true), 0)()
        GroupStatusToggle(activity, presented, main, mutableStateOf(true), 1)()
        await("switches saved") {
            synchronized(backend.state.lock) {
                backend.state.groups.getValue(code).members.getValue(me).let {
                    it.get("isDisableVideo")?.asInt == 1 && it.get("isDisableAudio")?.asInt == 1
                }
            }
        }
    }

    @Test
    fun eventIsJoinedAndLeftFromTheChat() {
        val peer = Peer()
        logInAndConnect()
        val code = backend.publishEvent(peer.userCode, "tea at noon", 30.25, 120.15)
        main.updateEventDetail(EventResponse(eventCode = code, userCode = peer.userCode))
        val me = mutableStateOf(main.currentUser.value)
        fun participants(): List<String> {
            main.eventParticipant = main.eventParticipant.copy(eventCode = "")
            main.refreshEventParticipant(code)
            await("participants") { main.eventParticipant.eventCode == code }
            return main.eventParticipant.participantUsers.map { it.userCode }
        }
        ChatTask({}, main, code, false, me)()
        assertEquals(listOf(me.value.userCode), participants())
        ChatTask({}, main, code, true, me)()
        assertEquals(emptyList<String>(), participants())
        peer.close()
    }

    @Test
    fun callControlsDriveTheRtcEngineAndTheRemoteVideoGrid() {
        System.setProperty("eltatec.stub.agoraAppId", "stand-in-app")
        try {
            val peer = Peer()
            logInAndConnect()
            assertTrue(runBlocking { main.loadRuntimeConfig() })
            assertTrue(activity.initializeAgoraEngine())
            // The call runs on the activity's own view models, as ConversationPanelContentLambda wires it.
            val call = activity.chatViewModel
            activity.mainViewModel.showChatPresentation(ChatPresentationState(0, User(userCode = peer.userCode)))
            activity.mainViewModel.setFrontLayerContent(1)
            activity.chatCoordinator.startConversation(main.userState.value)
            val runtime = activity.rtcRuntime
            assertNotNull(runtime.engine)

            call.updateFriendVideoCallState(true)
            activity.onLocalAudioMuteClicked(true)
            assertTrue("microphone on", runtime.speech.state.value.enabled)

            call.updateLocalPreviewState(true)
            activity.onLocalVideoMuteClicked(true)
            runtime.eventHandler.onFirstLocalVideoFrame(Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY, 720, 720, 0)
            await("camera preview ready") { call.cameraPreviewState.isReady && !call.cameraPreviewState.hasFailed }

            runtime.eventHandler.onRemoteVideoStateChanged(7, 2, 0, 0)
            runtime.eventHandler.onRemoteVideoStateChanged(9, 2, 0, 0)
            await("two remote videos") { call.remoteVideoParticipants.map { it.uid } == listOf(7, 9) }
            runtime.eventHandler.onRemoteVideoStateChanged(7, 0, 0, 0)
            await("one left") { call.remoteVideoParticipants.map { it.uid } == listOf(9) }

            activity.onLocalAudioMuteClicked(false)
            assertFalse("microphone off", runtime.speech.state.value.enabled)
            peer.close()
        } finally {
            System.clearProperty("eltatec.stub.agoraAppId")
        }
    }

    @Test
    fun chatNotifySwitchPlaysItsToggleSounds() {
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        val pool = Shadow.extract<ShadowNativeSoundPool>(ShortSoundEffectPlayer.soundPool)
        fun played(cue: InterfaceSoundCue) = ShortSoundEffectPlayer.soundIdByAsset[cue.assetName] in pool.playedSampleIds
        // The switch's callback as ConversationPanelContentLambda hands it to ChatScreen.
        val notifyClick = MainCaptureLambda(activity, activity, 6)
        notifyClick(true)
        assertTrue(activity.chatViewModel.selfSendNotificationState)
        await("toggle-on sound") { played(InterfaceSoundCue.ToggleOn) }
        notifyClick(false)
        assertFalse(activity.chatViewModel.selfSendNotificationState)
        await("toggle-off sound") { played(InterfaceSoundCue.ToggleOff) }
    }

    @Test
    fun openingAChatAsksForThePhoneStateOnceCameraAndMicrophoneAreGranted() {
        val peer = Peer()
        logInAndConnect()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        activity.mainViewModel.showChatPresentation(ChatPresentationState(0, User(userCode = peer.userCode)))
        // The chat opens: the sign 1 MainAppSheetEffect11 publishes reaches MainActivity's observer.
        activity.onChatCommandCode(1)
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE),
            shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList())
        peer.close()
    }
}
