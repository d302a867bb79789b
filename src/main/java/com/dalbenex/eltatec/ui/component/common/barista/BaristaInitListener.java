/*
 * Forwards the text-to-speech engine's init status to BaristaSpeaker.onEngineInit. It posts the
 * call on the speaker's handler, so the init callback thread does not run it directly.
 */
package com.dalbenex.eltatec.ui.component.common.barista;

import android.content.Context;
import android.speech.tts.TextToSpeech;

public final class BaristaInitListener implements TextToSpeech.OnInitListener {
    public final Context context;

    public BaristaInitListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onInit(int status) {
        BaristaSpeaker.INSTANCE.getHandler().post(() -> BaristaSpeaker.INSTANCE.onEngineInit(status));
    }
}
