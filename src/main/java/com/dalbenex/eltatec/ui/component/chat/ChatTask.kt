/*
 * Runs one of several chat actions picked by kind, casting its four untyped slots to whatever that
 * branch expects and using flag to choose behaviour inside the branch. The secondary constructors
 * fix kind to 1, 2, 6 or 4 and place their arguments in the matching slots, while kinds 0, 3 and 5
 * need the primary constructor. The branches launch speech or reset the chat, toggle a voice
 * track, send an event join or leave request, copy presentation values into states, open a notes
 * panel, start playback, or, in the default branch, decide whether an image stream is buffered
 * whole for HDR handling. Every branch except the default returns Unit.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.media3.exoplayer.ExoPlayer
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.EventParticipantRequest
import com.dalbenex.eltatec.ui.component.common.barista.BaristaSpeaker
import com.dalbenex.eltatec.ui.component.common.barista.BaristaTopic
import com.dalbenex.eltatec.ui.component.common.media.SystemSpeechOutput
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback
import com.dalbenex.eltatec.ui.component.main.FindPeoplePresentation
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.utils.HdrCompatibilityDecoder
import com.dalbenex.eltatec.utils.HdrEncodedSource
import com.dalbenex.eltatec.utils.NativeHdrPixels
import java.util.UUID
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import okio.BufferedSource
import okio.buffer

/**
 * Slot names carry no fixed meaning; each branch casts them to different types, so every slot must
 * hold exactly the type its kind expects or the cast throws.
 */
class ChatTask(
    val kind: Int,
    val primary: Any?,
    val secondary: Any?,
    val tertiary: Any?,
    val quaternary: Any?,
    val flag: Boolean
) : () -> Any? {

    /**
     * Voice toggle task, kind 1: the callback goes in primary, the context in secondary, the
     * string used as the first Track argument in tertiary and the voice in quaternary.
     */
    constructor(
        secondary: Context,
        flag: Boolean,
        primary: () -> Unit,
        tertiary: String,
        quaternary: ChatVoice
    ) : this(1, primary, secondary, tertiary, quaternary, flag)

    /**
     * Event participation task, kind 2: flag true sends a delete request and flag false an add
     * request.
     */
    constructor(
        primary: () -> Unit,
        quaternary: MainViewModel,
        secondary: String,
        flag: Boolean,
        tertiary: State<User>
    ) : this(2, primary, secondary, tertiary, quaternary, flag)

    /**
     * HDR probe task, kind 6, handled by the default branch; secondary and tertiary are
     * out-parameters written during the probe.
     */
    constructor(
        primary: BufferedSource,
        flag: Boolean,
        secondary: Ref.ObjectRef<Any?>,
        tertiary: Ref.BooleanRef,
        quaternary: CoroutineContext
    ) : this(6, primary, secondary, tertiary, quaternary, flag)

    /**
     * Notes panel task, kind 4, which only acts when flag is false.
     */
    constructor(
        flag: Boolean,
        quaternary: MainViewModel,
        secondary: Context,
        primary: MutableState<Boolean>,
        tertiary: MutableState<Boolean>
    ) : this(4, primary, secondary, tertiary, quaternary, flag)

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val anchorBounds = primary as SystemSpeechOutput
                val focusManager = secondary as Context
                val isDictating = tertiary as FocusManager
                val animator = quaternary as MainViewModel
                // With flag true, only the speech output intent is launched; otherwise focus is
                // cleared, the chat is reset and the chat topic is spoken, in that order.
                if (flag) {
                    anchorBounds.launchIntent(focusManager)
                } else {
                    isDictating.clearFocus()
                    animator.resetChat()
                    BaristaSpeaker.speakTopic(focusManager, BaristaTopic.CHAT)
                }
            }
            1 -> {
                val context = secondary as Context
                val onAddVoice = primary as () -> Unit
                val onRemoveVoice = tertiary as String
                val onCancelVoice = quaternary as ChatVoice
                // flag true plays ToggleOff and false ToggleOn; the cue and the callback both run
                // before VoicePlayback.toggle, and a null audioUrl becomes an empty string in the
                // Track.
                val boardShown = if (flag) {
                    InterfaceSoundCue.ToggleOff
                } else {
                    InterfaceSoundCue.ToggleOn
                }
                SemanticInterfaceSounds.play(context, boardShown)
                onAddVoice()
                VoicePlayback.toggle(
                    context,
                    VoicePlayback.Track(
                        onRemoveVoice,
                        onCancelVoice.audioUrl.orEmpty()
                    )
                )
            }
            2 -> {
                val onToggleReaction = primary as () -> Unit
                val eventSnackbarHost = quaternary as MainViewModel
                val messageRole = secondary as String
                val groupedMessages = tertiary as State<User>
                // The callback runs before any check, so it fires even when the request is later
                // refused or never sent.
                onToggleReaction()
                val userCode = groupedMessages.value.userCode
                val join = !flag
                // Only the signed-in user may join or leave an event they do not host
                if (!messageRole.isBlank() && !userCode.isBlank() &&
                    userCode == eventSnackbarHost.currentUser.value.userCode &&
                    eventSnackbarHost.eventDetail.eventCode == messageRole &&
                    eventSnackbarHost.eventDetail.userCode != userCode
                ) {
                    // When the event does not accept participation, a fixed message resource is
                    // shown and nothing is sent.
                    if (!eventSnackbarHost.eventDetail.isParticipationAvailable()) {
                        eventSnackbarHost.showMessage(2131952392)
                    } else {
                        // A fresh id per request lets the reply be matched; it is recorded only
                        // after send returns true.
                        val requestId = UUID.randomUUID().toString()
                        // send is tried only while connected; if either check fails, a different
                        // message resource is shown and no pending entry is recorded.
                        if (eventSnackbarHost.isConnected() &&
                            EltaTecApplication.webSocketClient.send(
                                if (!flag) "add_event_participant" else "delete_event_participant",
                                false,
                                requestId,
                                EventParticipantRequest(messageRole, userCode)
                            )
                        ) {
                            // Both maps are keyed by event code, so a second request for the same
                            // event replaces the earlier id and user/join pair.
                            eventSnackbarHost.pendingParticipationRequests[messageRole] = requestId
                            eventSnackbarHost.confirmedOperationSounds.pendingOperations[messageRole] =
                                Pair(userCode, join)
                        } else {
                            eventSnackbarHost.showMessage(2131952818)
                        }
                    }
                }
            }
            3 -> {
                val previewItems = primary as FindPeoplePresentation
                val isCarouselMode = secondary as MutableState<Any?>
                val participantCount = tertiary as MutableState<Any?>
                val physicalItemsSize = quaternary as MutableState<Any?>
                // Nothing changes when flag is false; when true, displayed is copied only if
                // non-null, leaving the old value otherwise, while both visibility values are
                // copied.
                if (flag) {
                    val impression = previewItems.displayed
                    if (impression != null) {
                        isCarouselMode.value = impression
                    }
                    participantCount.value = previewItems.controlsVisible
                    physicalItemsSize.value = previewItems.contentVisible
                }
            }
            4 -> {
                val messageText = quaternary as MainViewModel
                val messageRole = secondary as Context
                val showNotes = primary as MutableState<Boolean>
                val showMoreMessage = tertiary as MutableState<Boolean>
                // The Open cue plays before both states become true, and only when flag is false
                // and channel selection is not locked.
                if (!flag && !messageText.composerChannelSelectionLocked) {
                    SemanticInterfaceSounds.play(messageRole, InterfaceSoundCue.Open)
                    showNotes.value = true
                    showMoreMessage.value = true
                }
            }
            5 -> {
                val player = primary as ExoPlayer?
                val value = secondary as () -> Unit
                val scrollPosition = tertiary as MutableState<Boolean>
                val messageLayout = quaternary as MutableState<Boolean>
                // Playback starts only when flag and both states are true; every other case runs
                // the callback instead, and a null player in the all-true case does nothing.
                if (flag) {
                    if (scrollPosition.value && messageLayout.value) {
                        player?.play()
                    } else {
                        value()
                    }
                } else {
                    value()
                }
            }
            else -> {
                // Returns the whole encoded image when it may carry HDR data, otherwise null
                val stream = primary as BufferedSource
                val bounds = secondary as Ref.ObjectRef<Any?>
                val layoutPlan = tertiary as Ref.BooleanRef
                val imageLayoutSignature = quaternary as CoroutineContext
                // Reading through peek never consumes stream, so when null is returned the
                // caller's source still yields every byte from the start.
                stream.peek().use { prefix ->
                    if (!prefix.request(16)) {
                        // Streams shorter than 16 bytes are not probed.
                        return null
                    }
                    // The 16 bytes are copied out of the peek buffer; bytes 0 and 1 are tested for
                    // the JPEG start marker FF D8 and bytes 4 to 7 for the box type ftyp.
                    val header = prefix.buffer.snapshot(16).toByteArray()
                    val hasJpegMarker = header[0] == (-1).toByte() && header[1] == (-40).toByte()
                    val hasMp4Box = String(header, 4, 4) == "ftyp"
                    if (!hasJpegMarker && !hasMp4Box) {
                        return null
                    }
                    // With flag false, input whose first byte is 0xFF is dropped here, so JPEG
                    // input is only probed further when flag is true.
                    if (!flag && header[0] == (-1).toByte()) {
                        return null
                    }
                    // isHdrSource reads from its own peek, leaving prefix at the start for the
                    // checks that follow.
                    val isHdr = HdrCompatibilityDecoder.isHdrSource(prefix.peek())
                    // The bounds decode only runs for the ftyp case, since a first byte other than
                    // 0xFF means the JPEG test failed, and only with flag set, API 34 or later and
                    // no HDR result from the decoder.
                    if (!isHdr && flag && Build.VERSION.SDK_INT >= 34 && header[0] != (-1).toByte()) {
                        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        // limit is set to 32L shl 20, that is 33,554,432 bytes, and
                        // inJustDecodeBounds makes the decode fill options without building a
                        // bitmap.
                        HdrEncodedSource(prefix.peek()).apply { limit = 32L shl 20 }.buffer().use {
                            BitmapFactory.decodeStream(it.inputStream(), null, options)
                        }
                        // bounds receives the colour space mapped by asHdrRgbSpace; only a null
                        // result leads on to the byte scan.
                        bounds.element = with(NativeHdrPixels) { options.outColorSpace.asHdrRgbSpace() }
                        if (bounds.element == null) {
                            // layoutPlan becomes true when the first 1L shl 20 bytes (1,048,576),
                            // or the whole stream if it is shorter, contain either of the byte
                            // patterns below.
                            layoutPlan.element = prefix.peek().use { snapshot ->
                                snapshot.request(1L shl 20)
                                val header = snapshot.buffer.snapshot(
                                    minOf(snapshot.buffer.size, 1L shl 20).toInt()
                                )
                                // "nclx" colour box with BT.2020 primaries and PQ (16) or HLG (18) transfer
                                listOf(16, 18).any { type ->
                                    header.indexOf(
                                        byteArrayOf(110, 99, 108, 120, 0, 9, 0, type.toByte())
                                    ) >= 0
                                }
                            }
                        }
                    }
                    // Any one of the three signals makes the stream a candidate for being read
                    // whole.
                    if (isHdr || bounds.element != null || layoutPlan.element) {
                        // Asking for one byte more than 33,554,432 tests the size: streams of
                        // 33,554,432 bytes or fewer are read whole, and larger ones fall through
                        // to null.
                        if (!prefix.request((32L shl 20) + 1)) {
                            // ensureActive throws if the caller's coroutine was cancelled, so a
                            // cancelled caller never receives the byte array.
                            imageLayoutSignature.ensureActive()
                            // The bytes come from the peek source, so stream itself is still not
                            // consumed.
                            return prefix.readByteArray()
                        }
                    }
                    return null
                }
            }
        }
        // Only the numbered branches reach here; the default branch returns from inside use on
        // every path.
        return Unit
    }
}
