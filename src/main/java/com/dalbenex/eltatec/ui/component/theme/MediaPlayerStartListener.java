/*
 * Starts a prepared MediaPlayer only if SemanticInterfaceSounds is initialized and still holds
 * that same player. The check runs under its lock, and start() runs outside the lock.
 */
package com.dalbenex.eltatec.ui.component.theme;

import android.media.MediaPlayer;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

public final class MediaPlayerStartListener implements MediaPlayer.OnPreparedListener {

    public MediaPlayerStartListener() {
        super();
    }

    @Override
    public final void onPrepared(final MediaPlayer mp) {
        boolean shouldStart;
        // The identity comparison skips players that were replaced before they finished preparing.
        synchronized (SemanticInterfaceSounds.lock) {
            shouldStart = SemanticInterfaceSounds.initialized && SemanticInterfaceSounds.player == mp;
        }
        if (!shouldStart) {
            return;
        }
        // Any Throwable from start() is swallowed.
        try {
            Result.Companion companion = Result.Companion;
            mp.start();
        }
        catch (final Throwable t) {
            Result.Companion companion = Result.Companion;
        }
    }
}
