/*
 * Starts synthesis of one request's text into a .wav file inside the renderer's speech directory,
 * named after the request id. It acts only while the id is still in pendingRequests. It then sets
 * the engine language, creates the directory and calls synthesizeToFile with the id as the
 * utterance id. A failure at any of these steps completes the request with null; when the engine
 * accepts the job, nothing is completed here.
 */
package com.dalbenex.eltatec.ui.component.common.media;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

public final class SynthesizeToFileRunnable implements Runnable {
    public final TextToSpeechRenderer renderer;
    public final String currentId;
    public final TextToSpeech engine;
    public final Locale locale;
    public final MediaSpeech speech;

    public SynthesizeToFileRunnable(TextToSpeechRenderer textToSpeechRenderer, String string, TextToSpeech textToSpeech, Locale locale, MediaSpeech mediaSpeech) {
        super();
        this.renderer = textToSpeechRenderer;
        this.currentId = string;
        this.engine = textToSpeech;
        this.locale = locale;
        this.speech = mediaSpeech;
    }

    @Override
    public final void run() {
        Throwable failure = null;
        final TextToSpeech engine = this.engine;
        Locale locale = this.locale;
        MediaSpeech speech = this.speech;
        TextToSpeechRenderer renderer = this.renderer;
        Map pendingRequests = renderer.pendingRequests;
        File speechDir = renderer.speechDir;
        // The request id is both the file name stem and the utterance id, so id "a1" writes
        // "a1.wav".
        final String file2 = this.currentId;
        // Only synthesize while the request is still pending.
        if (pendingRequests.containsKey(file2)) {
            try {
                // A negative setLanguage result means missing data or an unsupported locale. The
                // exception turns it into a failure.
                if (engine.setLanguage(locale) < 0) {
                    throw new IllegalStateException("Check failed.");
                }
                // mkdirs does nothing when the directory already exists.
                speechDir.mkdirs();
                Bundle bundle = new Bundle();
                // synthesizeToFile returns 0 (TextToSpeech.SUCCESS) only when the job was queued,
                // and any other value is handled like the language failure. The empty Bundle
                // passes no extra parameters.
                if (engine.synthesizeToFile(speech.getText(), bundle, new File(speechDir, file2 + ".wav"), file2) != 0) {
                    throw new IllegalStateException("Check failed.");
                }
            } catch (Throwable th) {
                // Catching Throwable also covers exceptions thrown by the engine, so every failure
                // path reaches the single completeRequest call below.
                failure = th;
            }
            if (failure != null) {
                renderer.completeRequest(null, file2);
            }
        }
    }
}
