package com.dalbenex.eltatec.ui.component.common.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Renders speech items to "<utteranceId>.wav" files in the cache with the system TextToSpeech engine
 * (TextToSpeechSpeakAction -> SpeechResultRunnable -> SynthesizeToFileRunnable; WhenReadyProgressListener
 * reports each file back through SpeechResultRunnable / SpeechErrorRunnable).
 */
internal class TextToSpeechRenderer(@JvmField val context: Context) : MediaSpeechRenderer {
    @JvmField var engine: TextToSpeech? = null
    /** Whether the engine started (null while it is starting or after it was dropped). */
    @JvmField var ready: Boolean? = null
    /** The system default engine when this engine started; another default means a new engine. */
    @JvmField var defaultEngine: String? = null
    var counter: Int = 0
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField val speechDir = File(context.cacheDir, "media-speech")
    /** Requests waiting for the engine to start. */
    @JvmField val pending = ArrayList<() -> Unit>()
    /**
     * Keyed by utterance id; the value holds the request id and its callback.
     */
    @JvmField val pendingRequests = LinkedHashMap<String, Pair<String, ((Result<Pair<String, Double>>) -> Unit)?>>()

    override fun cancel(id: String) {
        // Cancelled utterances are later ignored by completeRequest's early return.
        pendingRequests.entries.removeAll { it.value.first == id }
    }

    /** Starts rendering [speech] under [utteranceId], once the engine is ready. */
    fun synthesize(utteranceId: String, speech: MediaSpeech) = TextToSpeechSpeakAction(this, utteranceId, speech).invoke()

    /** The engine's start listener: TtsInitListener posts WhenReadyRunnable with [status]. */
    fun onInit(status: Int) = TtsInitListener(this, 1).onInit(status)

    fun clearCache() = CacheClearRunnable(this).run()

    // A missing result (the file URI and its seconds) is reported to the waiting callback as a failure.
    fun completeRequest(readied: Pair<String, Double>?, message: String) {
        // Removing first makes each callback fire at most once per utterance id.
        val callback = pendingRequests.remove(message)?.second ?: return
        callback(if (readied == null) Result.failure(IllegalStateException()) else Result.success(readied))
    }
}
