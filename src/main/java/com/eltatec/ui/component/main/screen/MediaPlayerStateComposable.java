package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

/**
 * Restart callback that reruns recomposeMediaPlayerState with the captured playing flag and
 * progress.
 */
public final class MediaPlayerStateComposable implements Function2 {
    public final int changed;
    public final long progress;
    public final boolean playing;

    /**
     * changed comes first in the constructor but last in the call.
     */
    public MediaPlayerStateComposable(int i, boolean z, long j) {
        this.playing = z;
        this.progress = j;
        this.changed = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        return MediaPlayerPanelKt.recomposeMediaPlayerState(this.playing, this.progress, composer, this.changed);
    }
}
