/*
 * Relays each TTS progress callback, which the engine reports off the main thread, by posting it
 * to BaristaSpeaker's main-looper handler, so speaker state changes on one thread in callback
 * order.
 */
package com.dalbenex.eltatec.ui.component.common.barista

import android.speech.tts.UtteranceProgressListener

/**
 * [UtteranceProgressListener] that forwards TTS engine callbacks to
 * [BaristaSpeaker] on the main thread.
 */
class BaristaSpeakerProgressListener : UtteranceProgressListener() {
    override fun onStart(utteranceId: String) {
        BaristaSpeaker.handler.post { BaristaSpeaker.onUtteranceStart(utteranceId) }
    }

    /**
     * Only the character range reaches the speaker; the audio frame is dropped.
     */
    override fun onRangeStart(utteranceId: String, start: Int, end: Int, frame: Int) {
        BaristaSpeaker.handler.post { BaristaSpeaker.onUtteranceRange(utteranceId, start, end) }
    }

    override fun onDone(utteranceId: String) {
        BaristaSpeaker.handler.post { BaristaSpeaker.onUtteranceFinished(utteranceId) }
    }

    /**
     * Interrupted or not, a stopped utterance ends like a finished one.
     */
    override fun onStop(utteranceId: String, interrupted: Boolean) {
        BaristaSpeaker.handler.post { BaristaSpeaker.onUtteranceFinished(utteranceId) }
    }

    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String) {
        BaristaSpeaker.handler.post { BaristaSpeaker.onUtteranceFinished(utteranceId) }
    }
}
