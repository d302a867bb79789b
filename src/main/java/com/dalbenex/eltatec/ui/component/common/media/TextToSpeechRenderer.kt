package com.dalbenex.eltatec.ui.component.common.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class TextToSpeechRenderer(val context: Context) : MediaSpeechRenderer {
    var engine: TextToSpeech? = null
    var ready: Boolean? = null
    var currentId: String? = null
    var counter: Int = 0
    val mainHandler = Handler(Looper.getMainLooper())
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    val speechDir = File(context.cacheDir, "media-speech")
    val pending = ArrayList<File>()
    /**
     * Keyed by utterance id; the value holds the request id and its callback.
     */
    val pendingRequests = LinkedHashMap<String, Pair<String, ((Result<Pair<File, Double?>>) -> Unit)?>>()

    fun cancel(id: String) {
        // Cancelled utterances are later ignored by complete's early return.
        pendingRequests.entries.removeAll { it.value.first == id }
    }

    // A missing result is reported to the waiting callback as a failure.
    fun complete(result: Pair<File, Double?>?, utteranceId: String) {
        // Removing first makes each callback fire at most once per utterance id.
        val callback = pendingRequests.remove(utteranceId)?.second ?: return
        callback(if (result == null) Result.failure(IllegalStateException()) else Result.success(result))
    }
}
