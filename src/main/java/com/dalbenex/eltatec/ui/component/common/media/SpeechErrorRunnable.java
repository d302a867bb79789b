/*
 * Marks a speech request as failed by completing it on the renderer with a null result for its
 * request id.
 */
package com.dalbenex.eltatec.ui.component.common.media;

public final class SpeechErrorRunnable implements Runnable {
    public final int type;
    public final TextToSpeechRenderer renderer;
    public final String currentId;

    public SpeechErrorRunnable(TextToSpeechRenderer textToSpeechRenderer, String string, int n) {
        this.type = n;
        this.renderer = textToSpeechRenderer;
        this.currentId = string;
    }

    @Override
    public final void run() {
        // A null result is also what SpeechResultRunnable passes when synthesis produced no usable
        // audio.
        renderer.completeRequest(null, this.currentId);
    }
}
