/*
 * Sends a text-to-speech init status to one of two owners, chosen by label. A label of 0 completes
 * the connection's started result with the status. Any other label posts a WhenReadyRunnable on
 * the renderer's main handler.
 */
package com.dalbenex.eltatec.ui.component.common.media;

import android.speech.tts.TextToSpeech;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final Object primary;
    /**
     * The label decides how primary is cast, so a wrong pairing throws ClassCastException in
     * onInit.
     */
    public final int label;

    public TtsInitListener(Object object, int n) {
        this.label = n;
        this.primary = object;
    }

    @Override
    public final void onInit(int status) {
        switch (label) {
            case 0 -> ((SpeechEngineConnection) this.primary).getStarted$app_release().complete(status);
            default -> {
                TextToSpeechRenderer renderer = (TextToSpeechRenderer) this.primary;
                renderer.mainHandler.post(new WhenReadyRunnable(renderer, status));
            }
        }
    }
}
