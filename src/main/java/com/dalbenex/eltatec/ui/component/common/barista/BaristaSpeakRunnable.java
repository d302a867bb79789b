/*
 * Delivers one utterance event for a piece of text to BaristaSpeaker when run. Type 1 reports the
 * text as started, while type 0 or any other value reports it as finished.
 */
package com.dalbenex.eltatec.ui.component.common.barista;

public final class BaristaSpeakRunnable implements Runnable {
    public final int type;
    public final String text;

    /**
     * The text is the first argument and the event type the second, the reverse of the field
     * order.
     */
    public BaristaSpeakRunnable(String str, int n) {
        this.type = n;
        this.text = str;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0 -> {
                BaristaSpeaker.INSTANCE.onUtteranceFinished$app_release(text);
            }
            case 1 -> {
                BaristaSpeaker.INSTANCE.onUtteranceStart$app_release(text);
            }
            default -> {
                BaristaSpeaker.INSTANCE.onUtteranceFinished$app_release(text);
            }
        }
    }
}
