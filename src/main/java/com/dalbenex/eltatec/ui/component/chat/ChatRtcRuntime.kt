/*
 * Wraps an Agora RtcEngine for one chat session. Engine callbacks become ChatRtcEvent values,
 * which are handed to dispatchClientEvent inside deferred actions tagged with the session
 * generation. A callback is dropped when sessionGeneration says the generation is no longer
 * current. The engine field starts null, and available reports whether it has been set; userId
 * lookups and setAudioEnabled both use it. setAudioEnabled also writes the shared speech state,
 * but only while this runtime owns the current speech generation.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerManager
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.UserInfo

class ChatRtcRuntime(
    val sessionGeneration: ChatSessionGeneration,
    private val currentTime: () -> Long,
    private val dispatchClientEvent: (() -> Any?) -> Any?,
    @JvmField val onEvent: (ChatRtcEvent) -> Unit
) {
    var engine: RtcEngine? = null

    val available: Boolean get() = engine != null

    val eventHandler: IRtcEngineEventHandler = run {
        object : IRtcEngineEventHandler() {
            // Every callback event is tagged with the generation it arrives in, checked again when it
            // is handled on the main thread.
            private val sessionId get() = sessionGeneration.generation

            /**
             * Returns without dispatching when the generation is not current. Otherwise it wraps
             * the event together with this runtime and the generation tag.
             */
            private fun publish(event: ChatRtcEvent) {
                if (!sessionGeneration.isCurrentGeneration(sessionId)) return
                dispatchClientEvent(
                    ChatDeferredAction(
                        runtime = this@ChatRtcRuntime,
                        generation = sessionId,
                        event = event
                    )
                )
            }

            /**
             * When engine is null or the lookup leaves userAccount null, the result is an empty
             * string.
             */
            private fun userId(uid: Int): String {
                val info = UserInfo()
                engine?.getUserInfoByUid(uid, info)
                return info.userAccount.orEmpty()
            }

            override fun onConnectionStateChanged(state: Int, reason: Int) {
                // Chooses the event by the reason code, not the state. For example, reason 4 gives
                // Failed, and any code other than 0, 1, 4 or 9 publishes nothing.
                val event = when (reason) {
                    1 -> {
                        ChatRtcEvent.Connection.Joined
                    }
                    4 -> {
                        ChatRtcEvent.Connection.Failed
                    }
                    9 -> {
                        ChatRtcEvent.Connection.TokenExpired
                    }
                    0 -> {
                        ChatRtcEvent.Connection.Connecting
                    }
                    else -> {
                        null
                    }
                }
                event?.let(::publish)
            }

            override fun onAudioVolumeIndication(
                speakers: Array<AudioVolumeInfo>?,
                totalVolume: Int
            ) {
                if (!sessionGeneration.isCurrentGeneration(sessionId)) return
                // Agora reports the local user as uid 0 in volume indications, so isSpeaking is
                // true only when the local user is among the speakers. A null array counts as not
                // speaking.
                val isSpeaking = speakers?.any { it.uid == 0 } == true
                // The speech sessionId is read on the callback thread, so the action carries the
                // value seen when the callback fired rather than the value when it runs.
                val snapshot = speech.state.value
                dispatchClientEvent(
                    SpeechVolumeUpdater(
                        this@ChatRtcRuntime,
                        sessionId,
                        isSpeaking,
                        totalVolume,
                        snapshot.sessionId
                    )
                )
            }

            override fun onError(err: Int) {
                // Unlike the other callbacks, errors are dispatched with no generation check and
                // no tag.
                dispatchClientEvent(
                    BaristaSpeakAction(
                        this@ChatRtcRuntime,
                        err
                    )
                )
            }

            override fun onFirstLocalVideoFrame(
                source: Constants.VideoSourceType?,
                width: Int,
                height: Int,
                elapsed: Int
            ) {
                // Only the primary camera counts; first frames from any other source are ignored.
                if (source == Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY) {
                    publish(ChatRtcEvent.CameraFrame(currentTime()))
                }
            }

            override fun onLocalVideoStateChanged(
                source: Constants.VideoSourceType?,
                state: Int,
                reason: Int
            ) {
                if (source == Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY &&
                    state == Constants.LOCAL_VIDEO_STREAM_STATE_FAILED
                ) {
                    publish(ChatRtcEvent.CameraFailed(currentTime()))
                }
            }

            override fun onLocalVideoStats(
                source: Constants.VideoSourceType?,
                stats: LocalVideoStats?
            ) {
                // Every stats report with a positive renderer frame rate publishes another
                // CameraFrame. Null stats count as a rate of 0.
                if (source == Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY &&
                    (stats?.rendererOutputFrameRate ?: 0) > 0
                ) {
                    publish(ChatRtcEvent.CameraFrame(currentTime()))
                }
            }

            override fun onRemoteVideoStateChanged(
                uid: Int,
                state: Int,
                reason: Int,
                elapsed: Int
            ) {
                if (!sessionGeneration.isCurrentGeneration(sessionId)) return
                // State 2 maps to visible, and states 0 and 4 map to hidden. Any other state
                // returns without publishing.
                val isVisible = when (state) {
                    2 -> true
                    0,
                    4 -> false
                    else -> return
                }
                publish(
                    ChatRtcEvent.Video(
                        uid = uid,
                        userCode = userId(uid),
                        enabled = isVisible
                    )
                )
            }

            override fun onTokenPrivilegeWillExpire(token: String?) {
                publish(ChatRtcEvent.RefreshToken)
            }

            override fun onUserJoined(uid: Int, elapsed: Int) {
                publish(ChatRtcEvent.Joined(uid))
            }

            override fun onUserOffline(uid: Int, reason: Int) {
                if (!sessionGeneration.isCurrentGeneration(sessionId)) return
                publish(
                    ChatRtcEvent.Left(
                        uid = uid,
                        userCode = userId(uid)
                    )
                )
            }
        }
    }
    /**
     * Wraps RtcEngine.create. The lambda's third parameter, despite its name, is the handler
     * passed through to create.
     */
    val createEngine:
        (Context, String, IRtcEngineEventHandler) -> RtcEngine = ({ context, appId, engine ->
        RtcEngine.create(context, appId, engine)
    } )

    /**
     * Calls the static RtcEngine.destroy and leaves the engine field here untouched.
     */
    val destroyEngine = ({ RtcEngine.destroy() } )
    /**
     * Refers to callSpeechState. setAudioEnabled locks on this object and checks its runtime and
     * activeSessionId before writing.
     */
    val speech = callSpeechState

    fun setAudioEnabled(enabled: Boolean) {
        // Shared media playback is paused only when audio is being enabled; disabling leaves
        // playback as it is.
        if (enabled) {
            MediaPlayerManager.pauseShared()
        }
        // With no engine the audio call is skipped, but the speech state below is still updated.
        engine?.enableLocalAudio(enabled)
        // The generation is read before the lock is taken, then compared inside it with the speech
        // owner's activeSessionId.
        val generation = sessionGeneration.generation
        synchronized(speech) {
            // Only the runtime owning the current speech generation may update it
            if (speech.runtime !== this || speech.activeSessionId != generation) return
            // Each successful write increments sessionCounter and stamps the new snapshot with it.
            // For example, a counter at 3 yields a snapshot with sessionId 4 and enabled as passed
            // in.
            speech.stateFlow.value = CallSpeechSnapshot(enabled, sessionId = ++speech.sessionCounter)
        }
    }
}
