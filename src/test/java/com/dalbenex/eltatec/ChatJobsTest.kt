/*
 * Drives MainActivity's chat, media, call and event flows against the stub backend, with Peer
 * objects as the other users. Some tests call the app's senders directly through submit and
 * openChatWith. Others compose a panel through showInApp and type into it. Peer.nextChat then
 * reads what actually reached the other user, and the server's state is read from backend.state
 * under its lock. Several tests change process-wide state: permissions on the shadow application,
 * the speech recognizer shadow, the shadow clock and a system property. The system property is
 * cleared in a finally block.
 */
package com.dalbenex.eltatec

import com.dalbenex.eltatec.stub.media.ShadowNativeSoundPool
import com.dalbenex.eltatec.ui.component.main.MainCaptureLambda
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.ShortSoundEffectPlayer
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import android.Manifest
import android.content.Intent
import android.os.Looper
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.setupMainApp
import com.dalbenex.eltatec.data.model.DynamicLayout
import org.robolectric.util.ReflectionHelpers
import android.telephony.TelephonyManager
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionSupport
import android.speech.SpeechRecognizer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.dalbenex.eltatec.ui.component.main.ConversationPanelContentLambda
import com.dalbenex.eltatec.ui.component.main.EventShareHost
import com.dalbenex.eltatec.ui.component.main.navigation.TemporarySheet
import com.eltatec.ui.component.main.screen.EventDetailRibbonActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.input.TextFieldValue
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.stub.backend.GroupRec
import com.dalbenex.eltatec.ui.component.chat.ChatTask
import com.dalbenex.eltatec.ui.component.chat.ChatVoice
import com.dalbenex.eltatec.ui.component.chat.submitInputFromState
import com.dalbenex.eltatec.ui.component.common.voice.OnDeviceSpeech
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback
import com.dalbenex.eltatec.ui.component.main.ShareLinkKind
import com.dalbenex.eltatec.ui.component.main.applyPendingPlanetLocation
import com.dalbenex.eltatec.ui.component.main.MediaSelectionTarget
import com.dalbenex.eltatec.ui.component.main.SelectedMediaKind
import com.dalbenex.eltatec.ui.component.main.UploadUrlsSendFunction
import com.dalbenex.eltatec.ui.component.main.acceptComposerMedia
import com.dalbenex.eltatec.ui.component.main.buildMediaSelectionContext
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.google.gson.JsonObject
import io.agora.rtc2.Constants
import java.io.File
import java.time.Instant
import java.time.LocalDate
import com.dalbenex.eltatec.utils.H3Location
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer

class ChatJobsTest : BehindGate() {
    @get:Rule val compose = createComposeRule()

    /**
     * A FocusManager that does nothing: clearing focus is ignored and moving focus reports false.
     * This lets submitInputFromState run without a composed focus owner.
     */
    private val focus = object : FocusManager {
        override fun clearFocus(force: Boolean) = Unit
        override fun moveFocus(focusDirection: androidx.compose.ui.focus.FocusDirection) = false
    }

    /** What the chat's input does on Enter, with the app's senders (MainActivity.enqueueChatMessage, the voice send). */
    private fun submit(text: String) {
        // The text goes into the chat view model's field state. submitInputFromState reads it
        // there, and as the tests below check, empties it after a send and keeps it on a refusal.
        chat.text.value = TextFieldValue(text)
        // Both lambdas send through the coordinator for the open conversation's type. The first
        // takes a bare string with 3 as its last argument. The second takes a prepared message
        // with its quoted content.
        submitInputFromState(chat.text, focus, chat, main, { coordinator.sendMessage(it, chat.conversation.type, 3) }) {
            coordinator.sendMessage(it.content, chat.conversation.type, quote = it.quotedUnifiedContent)
        }
    }

    /** Find People's chat button (MainViewModel.openFriendChat), then MainActivity's start of the conversation. */
    private fun openChatWith(peer: Peer) {
        // Both steps are needed. Without a started conversation, submit is refused and the text is
        // kept, as blankTextIsNotSentAndARefusedTextIsKept checks first.
        main.openFriendChat(peer.userCode, null)
        coordinator.startConversation(main.userState.value)
    }

    /** [content] drawn in MainActivity: its context, lifecycle and view models. */
    private fun showInApp(content: @Composable () -> Unit) {
        // LocalLifecycleOwner is provided as well, for panels that observe the lifecycle.
        // waitForIdle lets the first composition finish before callers query nodes.
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalLifecycleOwner provides activity,
                LocalViewModelStoreOwner provides activity, content = content)
        }
        compose.waitForIdle()
    }

    /** Find People's chat button on the screen's view model, MainActivity's start of the conversation, then the
     *  open chat as the front layer draws it (MainFrontLayer's ConversationPanelContentLambda). */
    @OptIn(ExperimentalMaterial3Api::class)
    private fun openChatOnScreen(open: () -> Unit) {
        // Every remembered state passed in is a fresh one owned by this composition. The built
        // lambda is invoked on main.activityPanelContent, so what is drawn follows the panel that
        // the open call selected.
        open()
        activity.chatCoordinator.startConversation(main.userState.value)
        showInApp {
            ConversationPanelContentLambda(true, false, rememberStandardBottomSheetState(SheetValue.Expanded), activity,
                main.userState.value, rememberLazyListState(), 1f, activity, activity, LocalFocusManager.current,
                remember { mutableStateOf(true) }, remember { mutableStateOf(false) },
                remember { mutableStateOf<TemporarySheet>(TemporarySheet.TextEditor) }, rememberCoroutineScope(),
                remember { mutableStateOf(false) })(main.activityPanelContent)
        }
    }

    /**
     * The first node with a set-text action, used as the chat panel's message input.
     */
    private fun field() = compose.onAllNodes(hasSetTextAction()).onFirst()

    /**
     * Body of a send_message request: target user code, type 0, the media type (0 unless given),
     * the content, and isSendNotification 0.
     */
    private fun text(to: String, content: String, mediaType: Int = 0) = JsonObject().apply {
        addProperty("targetCode", to); addProperty("type", 0); addProperty("mediaType", mediaType)
        addProperty("content", content); addProperty("isSendNotification", 0)
    }

    private fun JsonObject.payload() = getAsJsonObject("payload")

    /** The next chat message (type 0) the peer receives, past the presence states. */
    private fun Peer.nextChat(): JsonObject {
        // Reads new_message replies until one has payload type 0, and returns that payload. Other
        // types are skipped. It has no limit of its own.
        while (true) next("new_message").payload().takeIf { it.get("type").asInt == 0 }?.let { return it }
    }

    @Test
    fun openConversationShowsItsHistoryAndThePeersNewMessages() {
        val peer = Peer()
        // Logged in but not connected, so the peer's first message is stored on the server and
        // must come back as history, not live.
        logIn()
        // The user code is looked up by the test's phone in the backend's phoneToUser map.
        val me = backend.state.phoneToUser.getValue(phone)
        peer.send("send_message", text(me, "earlier words"))
        // Consumes the peer's pending new_message before the test goes on.
        peer.next("new_message")
        connect()
        openChatWith(peer)
        await("history") { chat.messageItems.any { it.content == "earlier words" } }
        peer.send("send_message", text(me, "fresh words"))
        await("the peer's new message") { chat.messageItems.any { it.content == "fresh words" } }
        submit("my words")
        await("one's own message") { chat.messageItems.any { it.content == "my words" } }
        peer.close()
    }

    @Test
    fun aLineEndedByTheKeyboardIsSentOnceAndLeavesTheFieldEmpty() {
        val peer = Peer()
        logInAndConnect()
        openChatOnScreen { main.openFriendChat(peer.userCode, null) }
        field().performTextInput("hello")
        field().performTextInput("\n") // the soft keyboard's Enter: a newline typed into the field
        // nextChat takes the first type-0 message the peer gets, so the line went out when Enter
        // was typed.
        assertEquals("hello", peer.nextChat().get("content").asString)
        compose.waitForIdle()
        assertEquals("", chat.text.value.text)
        // A second line shows that the cleared field still sends.
        field().performTextInput("again")
        field().performTextInput("\n")
        assertEquals("again", peer.nextChat().get("content").asString)
        peer.close()
    }

    @Test
    fun blankTextIsNotSentAndARefusedTextIsKept() {
        val peer = Peer()
        logInAndConnect()
        submit("no conversation yet")
        assertEquals("refused without a conversation", "no conversation yet", chat.text.value.text)
        openChatWith(peer)
        // Whitespace only: the field is emptied, and no pending delivery of type 0 exists, so
        // nothing was queued.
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
        // The peer unblocks me, then the socket drops and the app reconnects: the refused text is not sent again.
        peer.send("set_contact_category", JsonObject().apply {
            addProperty("userCode", main.userState.value.userCode); addProperty("contactCategory", "circle")
        })
        peer.next("set_contact_category")
        val client = EltaTecApplication.webSocketClient
        // Cancelling the active socket forces a drop. The client must first report that it is
        // disconnected, then connect again within the longer wait.
        client.activeSocket!!.cancel()
        await("a reconnect scheduled") { !client.isConnected }
        await("reconnected", 20) { client.isConnected }
        // The 1500 ms pause gives any resend time to happen. The backend must still count zero
        // private messages between the two users.
        settle(1500)
        assertEquals(0, synchronized(backend.state.lock) { backend.state.privateMessageCount(main.userState.value.userCode, peer.userCode) })
        peer.close()
    }

    /** The open chat's text field (beside its hold-to-talk button), and whether [matcher] finds a node. */
    private fun chatField() = hasSetTextAction() and
        /**
         * The hold-to-talk button sits inside a sibling of the field, so the match wraps
         * hasAnyDescendant in hasAnySibling.
         */
        hasAnySibling(hasAnyDescendant(hasContentDescription(activity.getString(R.string.screen_assist_communication__hold_to_talk))))
    /**
     * Returns whether any node matches, without asserting, so it can be used in await conditions.
     */
    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun quotedContentGoesOutWithTheMessage() {
        val peer = Peer()
        // The peer publishes before the app logs in. Its code is the post that gets quoted later.
        val code = peer.publish("a post")
        // A laid-out post, the kind whose detail has the menu.
        synchronized(backend.state.lock) { backend.state.contents.getValue(code).bodyType = "dynamic_layout" }
        logInAndConnect()
        showMainScreen()
        main.openContent(code) // the post tapped in a feed
        // The detail's menu: Share, Private comment; the chat opens quoting the post.
        val menu = hasContentDescription(activity.getString(R.string.sd_order_list))
        await("the detail's menu") { compose.waitForIdle(); shown(menu) }
        compose.onNode(menu).performClick()
        compose.onNodeWithText(activity.getString(R.string.action_share)).performClick()
        compose.onNodeWithText(activity.getString(R.string.action_private_comment_private)).performClick()
        await("the chat open") { compose.waitForIdle(); shown(chatField()) }
        compose.onNode(chatField()).performTextInput("look at this")
        compose.onNode(chatField()).performTextInput("\n")
        val got = peer.nextChat()
        assertEquals("look at this", got.get("content").asString)
        // The message carries the quoted post as referenceId, and quotingUnifiedContent is cleared
        // once it is sent.
        assertEquals(code, got.get("referenceId").asString)
        assertNull(main.quotingUnifiedContent)
        peer.close()
    }

    /** The peer's post, with a place and a time when given (the composer's edits), published; its code. */
    private fun Peer.publish(text: String, cell: String? = null, second: Long? = null): String {
        // Each edit sends one content_edit and takes its reply before the next, so the edits reach
        // the server in order.
        fun edit(type: String, fill: JsonObject.() -> Unit) {
            send("content_edit", JsonObject().apply { addProperty("type", type); fill() }); next("content_edit")
        }
        edit("text") { addProperty("textContent", text) }
        // The place and time edits are sent only when a cell or a second is given.
        cell?.let { edit("contentLocation") { addProperty("h3Cell", it) } }
        second?.let { s -> edit("contentTime") { add("contentTime", JsonObject().apply {
            // The time is a point at the given epoch second with fuzzLevel 1. The post is then
            // published with visibilityType 0.
            addProperty("type", "point"); addProperty("timestamp", s); addProperty("fuzzLevel", 1) }) } }
        send("content_publish", JsonObject().apply { addProperty("visibilityType", 0) })
        return next("content_publish").getAsJsonObject("payload").getAsJsonObject("content").get("contentCode").asString
    }

    @Test
    fun aDatedPlaceOpenedFromACardIsShownOnThePlanetAndQuoted() {
        val peer = Peer()
        // The H3 cell at resolution 9 of the coordinates. !! fails the test if the conversion
        // gives null.
        val cell = H3Location.toCellAddress(30.25, 120.15, 9)!!
        val second = Instant.parse("2026-12-10T04:00:00Z").epochSecond
        val placed = peer.publish("the old bridge", cell, second)
        val undated = peer.publish("no time given")
        logInAndConnect()
        main.openUserChat(peer.userCode)
        // openUserChat looks the peer up. The conversation is started only once startChat's
        // contact is the peer.
        await("the peer looked up") { main.startChat.contactUser.userCode == peer.userCode }
        activity.chatCoordinator.startConversation(main.userState.value)
        val store = main.unifiedContentService.store
        // Fetches the post, waits until the store resolves it, then returns its numeric id in that
        // store, assigning one if needed.
        fun idOf(code: String): Int {
            main.unifiedContentService.getContent(code)
            await("post in the store") { store.getResolvedItem(code) != null }
            return store.getOrAssignId(code)
        }
        // A post in a card's series menu (DynamicLayoutCardContent's openSquarePost): an undated text cannot open.
        val pages = main.destinationStack.toList()
        main.openUnifiedContent(idOf(undated))
        assertNull(main.pendingUnifiedPlanetLocation)
        assertEquals(pages, main.destinationStack.toList())
        // A dated one: MainScreen shows its day and cell on the planet and quotes it into the open chat.
        main.openUnifiedContent(idOf(placed))
        // Applies the pending location as MainScreen would, inside runBlocking because
        // applyPendingPlanetLocation is called from a coroutine.
        runBlocking { applyPendingPlanetLocation(main.pendingUnifiedPlanetLocation, activity, focus) }
        // The planet's selected day must be the day of the post's timestamp.
        assertEquals(LocalDate.of(2026, 12, 10), activity.planetViewModel.selectedMapDate)
        val at = H3Location.toGeoPoint(cell)!!
        // Only the latitude of the camera focus is compared, within 1e-9, against the point that
        // toGeoPoint gives for the cell.
        assertEquals(at.latitude, activity.planetViewModel.checkinCameraFocus!!.latitude, 1e-9)
        chat.text.value = TextFieldValue("meet here")
        // The first sender lambda just returns true here. The message goes out through
        // activity::enqueueChatMessage and must carry the placed post as referenceId.
        submitInputFromState(chat.text, focus, chat, main, { true }, activity::enqueueChatMessage)
        val got = peer.nextChat()
        assertEquals(placed, got.get("referenceId").asString)
        assertNull(main.quotingUnifiedContent)
        peer.close()
    }

    @Test
    fun voiceMessageIsRecordedWithItsTranscriptSentAndPlayed() {
        val peer = Peer()
        logInAndConnect()
        // The device: on-device speech recognition, a microphone that may be used.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Each call fetches the shadow of the latest SpeechRecognizer, so it follows recognizers
        // created after this point.
        fun recognizer() = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        openChatWith(peer) // where the peer's voice arrives (below)
        openChatOnScreen { main.openFriendChat(peer.userCode, null) }
        // If no on-device languages are known yet, the shadow answers the support request with one
        // installed language. The languages are awaited before the button is pressed.
        if (OnDeviceSpeech.languages.isNullOrEmpty()) {
            recognizer().triggerSupportResult(RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf("en-US")).build())
        }
        await("languages") { compose.waitForIdle(); !OnDeviceSpeech.languages.isNullOrEmpty() }
        // Hold the record button, speak, let go.
        val button = compose.onNodeWithContentDescription(activity.getString(R.string.screen_assist_communication__hold_to_talk))
        button.performTouchInput { down(center) }
        // Recording must be on, and the recognizer must have been started with an intent.
        await("recording") { compose.waitForIdle(); chat.isRecordingVoice && recognizer().lastRecognizerIntent != null }
        settle(500)
        button.performTouchInput { up() }
        // The recognizer's final result comes after the audio has ended.
        settle(500)
        recognizer().triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("see you at noon"))
        })
        await("transcript in the field") { compose.waitForIdle(); chat.voiceDraft != null }
        assertEquals("see you at noon", chat.text.value.text)
        // Robolectric's MediaRecorder writes no file: the take gets the bytes its encoder would have written.
        chat.voiceDraft!!.file.let { if (!it.exists()) it.writeBytes(ByteArray(2048) { i -> i.toByte() }) }
        // Enter sends the voice draft. The peer gets mediaType 3, and its content parses with
        // ChatVoice.fromJson into the transcript and an audio URL under the backend's files path.
        // The draft is then cleared.
        field().performTextInput("\n")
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
        // A ChatTask with key chat:<messageCode> is built and invoked. VoicePlayback's current key
        // must match it, and playback is stopped so it does not carry into other tests.
        ChatTask(activity, false, {}, "chat:$code", voice)()
        assertEquals("chat:$code", VoicePlayback.current?.key)
        VoicePlayback.stopIfActive()
        peer.close()
    }

    /**
     * Writes a 4096-byte file of the given name into the cache directory and returns its file URI.
     */
    private fun picture(name: String): Uri =
        Uri.fromFile(File(activity.cacheDir, name).apply { writeBytes(ByteArray(4096) { (it * 7).toByte() }) })

    @Test
    fun picturesAreUploadedAndSentToThePeer() {
        val peer = Peer()
        logInAndConnect()
        openChatWith(peer)
        // sendImages hands the key, the upload parts and the paths to the lambda. Here the lambda
        // passes them straight to sendMessageFiles, with an UploadUrlsSendFunction aimed at the
        // peer.
        chat.sendImages(activity, listOf(picture("a.webp"), picture("b.webp")), main) { key, parts, paths ->
            // What ChatFileSender hands on: the upload, then the URLs as one image message.
            chat.sendMessageFiles(key, parts, paths, UploadUrlsSendFunction(activity, 0, null, peer.userCode, 0))
        }
        val got = peer.nextChat()
        assertEquals(1, got.get("mediaType").asInt)
        // The content is the uploaded URLs joined by &, so two pictures give two URLs.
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
        // No conversation is open yet, so this call must not reach the lambda.
        chat.sendImages(activity, listOf(picture("c.webp")), main) { _, _, _ -> handedOn++; true }
        openChatWith(peer)
        // A URI to a file that was never written must not be handed on either.
        chat.sendImages(activity, listOf(Uri.fromFile(File(activity.cacheDir, "missing.webp"))), main) { _, _, _ -> handedOn++; true }
        settle(500)
        assertEquals("no conversation, or no readable file: nothing handed on", 0, handedOn)
        // A 16-byte form part for the direct checks of sendMessageFiles.
        val part = MultipartBody.Part.createFormData("files", "d.webp", ByteArray(16).let { okhttp3.RequestBody.create(null, it) })
        // An empty key or an empty part list is refused. The first valid call returns true and
        // starts an upload, so the identical call after it is refused while that upload runs.
        assertFalse(chat.sendMessageFiles("", listOf(part), emptyList()) { true })
        assertFalse(chat.sendMessageFiles("k", emptyList(), emptyList()) { true })
        assertTrue(chat.sendMessageFiles("k", listOf(part), emptyList()) { true })
        assertFalse("an upload runs", chat.sendMessageFiles("k", listOf(part), emptyList()) { true })
        peer.close()
    }

    @Test
    fun composerPictureUploadsInChunksOverTheSocket() {
        logInAndConnect()
        // The panel page is set to Create before the media selection is made for the composer.
        main.activityPanelPage = ActivityPanelPage.Create
        // 300 × 1024 = 307200 bytes. In chunks of 262144 bytes that makes one full chunk and a
        // second chunk of 45056 bytes.
        val bytes = ByteArray(300 * 1024) { (it % 251).toByte() } // two chunks of the server's 256 KiB
        // A ticket for composer images is requested, and acceptComposerMedia takes the file URI
        // under that ticket.
        val ticket = main.mediaSelections.requestTicket(
            main.buildMediaSelectionContext(MediaSelectionTarget.Composer, SelectedMediaKind.Image))
        main.acceptComposerMedia(ticket, listOf(Uri.fromFile(File(activity.cacheDir, "big.jpg").apply { writeBytes(bytes) })))
        await("session named") { main.activeContentUploadSessionId != null }
        val session = main.activeContentUploadSessionId!!
        // The upload counts as done once its session id leaves contentUpload.sessionIds. The
        // backend must then hold a file equal to the whole array.
        await("upload complete") { session !in main.contentUpload.sessionIds }
        assertTrue(synchronized(backend.state.lock) { backend.state.files.values.any { it.second.contentEquals(bytes) } })
    }

    @Test
    fun groupStatusTogglesAreSaved() {
        // Known to the server before the app logs in, so the group comes with the session's first data.
        val myPhone = newPhone()
        // A Peer on this phone registers the user and is closed at once. Only its userCode is
        // kept.
        val me = Peer(myPhone).apply { close() }.userCode
        val code = "grp-$me"
        synchronized(backend.state.lock) {
            // The group id is 90000 plus the phone's last four digits as a number. A phone ending
            // in 0042, for example, gives 90042.
            backend.state.groups[code] = GroupRec(90_000 + myPhone.takeLast(4).toInt(), code, me, "team").apply {
                members[me] = JsonObject().apply { addProperty("groupRole", "owner") }
            }
        }
        // Logging in with the same phone makes the app's user the owner member of the group.
        logInAndConnect(myPhone)
        await("group loaded") { main.groupItems.any { it.groupCode == code } }
        // The group's chat, its menu: one's own camera, then microphone, switched off.
        openChatOnScreen { main.openGroupChat(main.groupItems.first { it.groupCode == code }) }
        // The chat menu is opened afresh for each of the two switches.
        for (item in listOf(R.string.chat_control_video_unlocked, R.string.chat_control_audio_unlocked)) {
            compose.onNodeWithContentDescription(activity.getString(R.string.chat_menu)).performClick()
            compose.onNodeWithText(activity.getString(item)).performClick()
            compose.waitForIdle()
        }
        // Both flags must reach 1 in the member's JSON on the backend, read under its lock.
        await("switches saved") {
            synchronized(backend.state.lock) {
                backend.state.groups.getValue(code).members.getValue(me).let {
                    it.get("isDisableVideo")?.asInt == 1 && it.get("isDisableAudio")?.asInt == 1
                }
            }
        }
    }

    @Test
    fun eventIsJoinedFromItsLinkAndLeftFromItsPage() {
        val peer = Peer()
        logInAndConnect()
        val me = main.userState.value.userCode
        val shown = backend.publishEvent(peer.userCode, "earlier walk", 30.25, 120.15, startsInMinutes = 60)
        val linked = backend.publishEvent(peer.userCode, "tea at noon", 30.25, 120.15, startsInMinutes = 60)
        // A copy of the participant set, taken under the backend lock.
        fun participants(code: String) = synchronized(backend.state.lock) { backend.state.events.getValue(code).participants.toSet() }
        // An earlier event page whose author is the peer. The link must replace it, and the user
        // must not join this one.
        main.clickOnShowEvent(EventResponse(eventCode = shown, userCode = peer.userCode), activity) // a page shown before
        // The other event's share link: MainActivity hands it to the loader, its EventShareHost opens and joins it.
        showInApp { Column { EventShareHost(main, planet) {}; EventDetailRibbonActions() } }
        // Only beginLoad is called. EventShareHost, already composed, opens the linked event and
        // joins it.
        main.eventShare.beginLoad(linked, ShareLinkKind.EVENT)
        await("the link's event joined") { compose.waitForIdle(); me in participants(linked) }
        assertEquals(linked, main.eventDetail.eventCode)
        assertFalse(me in participants(shown))
        // Its page: the actions, "Filter", "Leave event".
        compose.onNodeWithContentDescription(activity.getString(R.string.app_introduction_actions)).performClick()
        compose.onNodeWithText(activity.getString(R.string.filter)).performClick()
        // The leave_event text may appear in more than one node, so the last one is clicked.
        compose.onAllNodes(androidx.compose.ui.test.hasText(activity.getString(R.string.leave_event))).onLast().performClick()
        await("left") { compose.waitForIdle(); me !in participants(linked) }
        peer.close()
    }

    @Test
    fun callControlsDriveTheRtcEngineAndTheRemoteVideoGrid() {
        // The property must be set before loadRuntimeConfig and the engine's setup. It is cleared
        // in finally so that other tests do not see it.
        System.setProperty("eltatec.stub.agoraAppId", "stand-in-app")
        try {
            val peer = Peer()
            logInAndConnect()
            assertTrue(runBlocking { main.loadRuntimeConfig() })
            assertTrue(activity.initializeAgoraEngine())
            shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            // call is the same chat view model, read before the chat is opened.
            val call = chat
            openChatOnScreen { main.openFriendChat(peer.userCode, null) }
            val runtime = activity.rtcRuntime
            assertNotNull(runtime.engine)

            // The input panel's microphone and camera controls.
            compose.onNodeWithContentDescription(activity.getString(R.string.chat_control_audio_unlocked)).performClick()
            assertTrue("microphone on", call.callState && runtime.speech.state.value.enabled)

            compose.onNodeWithContentDescription(activity.getString(R.string.chat_control_video_unlocked)).performClick()
            assertTrue("camera on", call.localViewState)
            // A first local camera frame of 720×720 is fed to the engine's handler, which must
            // mark the preview ready without failure.
            runtime.eventHandler.onFirstLocalVideoFrame(Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY, 720, 720, 0)
            await("camera preview ready") { call.cameraPreviewState.isReady && !call.cameraPreviewState.hasFailed }

            // A state change with 2 for uids 7 and 9 adds them to the grid in that order. The
            // change with 0 for uid 7 removes it, which leaves [9].
            runtime.eventHandler.onRemoteVideoStateChanged(7, 2, 0, 0)
            runtime.eventHandler.onRemoteVideoStateChanged(9, 2, 0, 0)
            await("two remote videos") { call.remoteVideoParticipants.map { it.uid } == listOf(7, 9) }
            runtime.eventHandler.onRemoteVideoStateChanged(7, 0, 0, 0)
            await("one left") { call.remoteVideoParticipants.map { it.uid } == listOf(9) }

            // The microphone control now carries its locked description. Clicking it must end both
            // the call state and speech.
            compose.onNodeWithContentDescription(activity.getString(R.string.chat_control_audio_locked)).performClick()
            assertFalse("microphone off", call.callState || runtime.speech.state.value.enabled)
            peer.close()
        } finally {
            System.clearProperty("eltatec.stub.agoraAppId")
        }
    }

    @Test
    fun chatNotifySwitchPlaysItsToggleSounds() {
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        val pool = Shadow.extract<ShadowNativeSoundPool>(ShortSoundEffectPlayer.soundPool)
        // A cue counts as played when the sample id loaded for its asset name is among the ids the
        // shadow pool has played.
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
    fun aChatPushTapOpensTheChatWhichAsksForThePhoneStateOnceCameraAndMicrophoneAreGranted() {
        val peer = Peer()
        logInAndConnect()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // The whole main app is composed, so its effects and observers run when the push is
        // tapped.
        showInApp { setupMainApp(activity, main.userState.value, emptyList(), DynamicLayout(), main.frontLayerContentSign, rememberLazyListState()) }
        // The chat push's tap (ServicesJobsTest shows its notification) hands MainActivity the conversation; the front
        // layer opens and the sign 1 MainAppSheetEffect11 publishes reaches MainActivity's observer.
        fun pushTap(code: String) = ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent", ReflectionHelpers.ClassParameter(Intent::class.java,
            Intent(activity, MainActivity::class.java).putExtra("conversationType", "single").putExtra("conversationCode", code)))
        pushTap(peer.userCode)
        await("phone state asked") {
            // Each check also runs 100 ms of main-looper time, so that work posted by the effects
            // runs.
            compose.waitForIdle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(activity).lastRequestedPermission != null
        }
        assertEquals(peer.userCode, main.startChat.contactUser.userCode)
        // The only permission requested is READ_PHONE_STATE, and the open chat is the peer's.
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE),
            shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList())
        // Once the phone state is granted, each chat opened from a push keeps the one call-state listener.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val other = Peer()
        val phone = shadowOf(EltaTecApplication.context.getSystemService(TelephonyManager::class.java))
        pushTap(other.userCode)
        await("listener") { compose.waitForIdle(); phone.lastTelephonyCallback != null }
        val listener = phone.lastTelephonyCallback
        pushTap(peer.userCode)
        await("second chat") { compose.waitForIdle(); main.startChat.contactUser.userCode == peer.userCode }
        // A third tap after the listener exists must leave the same TelephonyCallback as the last
        // one registered.
        assertSame(listener, phone.lastTelephonyCallback)
        other.close()
        peer.close()
    }
}
