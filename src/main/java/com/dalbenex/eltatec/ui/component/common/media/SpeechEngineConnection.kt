/*
 * Creates a TextToSpeech engine whose init listener completes the started deferred with the status
 * code, so awaitStarted suspends until init finishes. When Compose forgets or abandons this
 * remembered object, the engine is shut down.
 */
package com.dalbenex.eltatec.ui.component.common.media

import android.content.Context
import android.speech.tts.TextToSpeech

import androidx.compose.runtime.RememberObserver

import kotlinx.coroutines.CompletableDeferred

internal class SpeechEngineConnection(
    context: Context,
) : RememberObserver {
    /**
     * Only the first complete call takes effect, and later ones are ignored.
     */
    internal val started = CompletableDeferred<Int>()
    val engine =
        TextToSpeech(context,
            TextToSpeech.OnInitListener { code -> started.complete(code) }
        )

    /** Suspends until the engine has initialized; true if it succeeded. */
    internal suspend fun awaitStarted() = started.await() == TextToSpeech.SUCCESS

    override fun onRemembered() = Unit

    override fun onAbandoned() = engine.shutdown()

    override fun onForgotten() = engine.shutdown()
}
