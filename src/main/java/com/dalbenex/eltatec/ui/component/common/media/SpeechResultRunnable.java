/*
 * Runs one of two steps of a speech request, chosen by the constructor that built it. Type 1
 * detects the locale of the text and posts a SynthesizeToFileRunnable to the renderer's main
 * handler. Type 0 completes the request with a file URI and duration, or with null. The data and
 * target fields hold different types for each step.
 */
package com.dalbenex.eltatec.ui.component.common.media;

import android.net.Uri;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.util.Locale;

import kotlin.Pair;

public final class SpeechResultRunnable implements Runnable {
    public final int type;
    public final TextToSpeechRenderer renderer;
    /**
     * Type 0 stores the Double duration here, which may be null; type 1 stores the MediaSpeech.
     */
    public final Object data;
    public final String currentId;
    /**
     * Type 0 stores the output File here; type 1 stores the TextToSpeech engine.
     */
    public final Object target;

    public SpeechResultRunnable(TextToSpeechRenderer textToSpeechRenderer, MediaSpeech mediaSpeech, String string, TextToSpeech textToSpeech) {
        this.type = 1;
        this.renderer = textToSpeechRenderer;
        this.data = mediaSpeech;
        this.currentId = string;
        this.target = textToSpeech;
    }

    public SpeechResultRunnable(TextToSpeechRenderer textToSpeechRenderer, String string, Double duration, File file) {
        this.type = 0;
        this.renderer = textToSpeechRenderer;
        this.currentId = string;
        this.data = duration;
        this.target = file;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0 -> {
                Double duration = (Double) data;
                File file = (File) target;
                Pair fromFile;
                // A null duration or a file whose length is 0 means failure, which includes a
                // missing file because File.length returns 0 for it. For example, a zero-byte .wav
                // completes the request with null.
                if (duration != null && file.length() > 0L) {
                    // The success result pairs a file: URI string with the duration, e.g. a
                    // duration of 2.5 gives the pair of that URI and 2.5.
                    String uri = Uri.fromFile(file).toString();
                    fromFile = new Pair<>(uri, duration);
                } else {
                    fromFile = null;
                }
                renderer.completeRequest(fromFile, currentId);
            }
            default -> {
                MediaSpeech mediaSpeech = (MediaSpeech) data;
                TextToSpeech engine = (TextToSpeech) target;
                // Locale detection runs on whichever thread runs this runnable, while the
                // synthesis step is handed to the main handler.
                Locale detectLocale = MediaPlayerHostKt.detectLocale(renderer.context, mediaSpeech.getText());
                renderer.mainHandler.post(new SynthesizeToFileRunnable(renderer, this.currentId, engine, detectLocale, mediaSpeech));
            }
        }
    }
}
