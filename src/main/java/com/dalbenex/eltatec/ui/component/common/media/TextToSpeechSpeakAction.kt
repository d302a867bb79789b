/*
 * Speaks text with the renderer's engine on the renderer's executor, or else completes the request
 * at once with the text as its message.
 */
package com.dalbenex.eltatec.ui.component.common.media

import android.speech.tts.TextToSpeech

internal class TextToSpeechSpeakAction(
    private val speaker: TextToSpeechRenderer,
    private val text: String,
    private val speech: MediaSpeech,
) : Function0<Unit> {
    override fun invoke() {
        val tts: TextToSpeech? = speaker.engine
        // Comparing with true treats a null ready flag as not ready.
        val isReady = speaker.ready == true
        val readied = text
        if (isReady && tts != null) {
            speaker.executor.execute(SpeechResultRunnable(speaker, speech, readied, tts))
        } else {
            speaker.completeRequest(readied = null, message = readied)
        }
    }
}
