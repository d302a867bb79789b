/*
 * Receives the TextToSpeech engine's progress callbacks and passes each finished or failed
 * utterance back to TextToSpeechRenderer by posting to its mainHandler. A finished utterance is
 * first paired with the duration of its "<utteranceId>.wav" file in the renderer's speech
 * directory.
 */
package com.dalbenex.eltatec.ui.component.common.media

import android.media.MediaMetadataRetriever
import android.speech.tts.UtteranceProgressListener
import java.io.File

internal class WhenReadyProgressListener(private val base: TextToSpeechRenderer) : UtteranceProgressListener() {
    override fun onDone(utteranceId: String?) {
        if (utteranceId == null) return
        val file = File(base.speechDir, "$utteranceId.wav")
        // Converts the reported milliseconds to seconds, so 2500 gives 2.5. A missing file or
        // unreadable metadata gives null.
        val durationSeconds = runCatching {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(file.path)
                val millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                millis?.div(1000.0)
            } finally {
                retriever.release()
            }
        }.getOrNull()
        base.mainHandler.post(SpeechResultRunnable(base, utteranceId, durationSeconds, file))
    }

    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        if (utteranceId != null) base.mainHandler.post(SpeechErrorRunnable(base, utteranceId, 0))
    }

    override fun onStart(utteranceId: String?) {}

    override fun onError(utteranceId: String?, errorCode: Int) {
        if (utteranceId != null) base.mainHandler.post(SpeechErrorRunnable(base, utteranceId, 0))
    }
}
