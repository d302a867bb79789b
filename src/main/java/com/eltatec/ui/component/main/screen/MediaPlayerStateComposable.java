/*
 * Holds three final values set once in the constructor. invoke only forwards them, with an
 * adjusted changed mask, and the class keeps no other state.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Restart callback that reruns MediaPlayerState with the captured playing flag and colour.
 */
public final class MediaPlayerStateComposable implements Function2 {
    public final int changed;
    public final long color;
    public final boolean playing;

    /**
     * The changed mask comes first here but last in the call to MediaPlayerState.
     */
    public MediaPlayerStateComposable(int i, boolean z, long j) {
        this.playing = z;
        this.color = j;
        this.changed = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // The mask gets its lowest bit set before updateChangedFlags; the int second argument is
        // unboxed and unused.
        MediaPlayerPanelKt.MediaPlayerState(this.playing, this.color, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
        return Unit.INSTANCE;
    }
}
