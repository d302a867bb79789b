/*
 * Finishes renderer startup on the main handler once the engine reports its init status. A status
 * of 0 marks the renderer ready; any other status shuts down the engine and clears it. It then
 * records the default engine name, attaches the progress listener and runs the callbacks queued
 * before init.
 */
package com.dalbenex.eltatec.ui.component.common.media;

import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class WhenReadyRunnable implements Runnable {
    public final TextToSpeechRenderer renderer;
    public final int status;

    public WhenReadyRunnable(TextToSpeechRenderer textToSpeechRenderer, int n) {
        super();
        this.renderer = textToSpeechRenderer;
        this.status = n;
    }

    @Override
    public final void run() {
        Boolean ready = this.status == 0;
        this.renderer.ready = ready;
        ArrayList pending = this.renderer.pending;
        // On failure the engine is nulled first, so defaultEngine becomes null and no progress
        // listener is attached.
        if (!ready.equals(Boolean.TRUE)) {
            TextToSpeech engine2 = this.renderer.engine;
            if (engine2 != null) {
                engine2.shutdown();
            }
            this.renderer.engine = null;
        }
        TextToSpeech engine = this.renderer.engine;
        this.renderer.defaultEngine = engine != null ? engine.getDefaultEngine() : null;
        TextToSpeech engine4 = this.renderer.engine;
        if (engine4 != null) {
            engine4.setOnUtteranceProgressListener(new WhenReadyProgressListener(this.renderer));
        }
        // Run the callbacks queued before initialization finished.
        List snapshot = CollectionsKt.toList(pending);
        // Clearing only after the copy is taken means a callback that adds to pending during the
        // loop leaves its entry queued. The queued callbacks run whether or not init succeeded.
        pending.clear();
        for (Function0 next : (List<Function0>) snapshot) {
            next.invoke();
        }
    }
}
