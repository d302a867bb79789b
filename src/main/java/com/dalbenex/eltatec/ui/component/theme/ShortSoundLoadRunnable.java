/*
 * Plays a short sound effect by key, or queues it while its sample loads. Under
 * ShortSoundEffectPlayer.lock it looks up the sample id. If the id is missing or not yet loaded,
 * it stores the volume in pendingAssets and asks loadAsset for the key; otherwise it plays the
 * sample at once. SoundPoolLoadCompleteListener can later play the queued volume.
 */
package com.dalbenex.eltatec.ui.component.theme;

import android.content.Context;

public final class ShortSoundLoadRunnable implements Runnable {
    public final float volume;
    public final Context context;
    public final String soundKey;

    public ShortSoundLoadRunnable(final float $volume, final Context $context, final String $soundKey) {
        this.volume = $volume;
        this.context = $context;
        this.soundKey = $soundKey;
    }

    @Override
    public final void run() {
        final float volume = this.volume;
        final Context context = this.context;
        final String soundKey = this.soundKey;
        Integer id;
        synchronized (ShortSoundEffectPlayer.lock) {
            id = (Integer) ShortSoundEffectPlayer.soundIdByAsset.get(soundKey);
            // Only ids whose sample has finished loading can be played right away
            if (id == null || !ShortSoundEffectPlayer.loadedSoundIds.contains(id.intValue())) {
                id = null;
            }
            if (id == null) {
                // A second request for the same key before loading ends overwrites the queued
                // volume, so only the latest volume is kept.
                ShortSoundEffectPlayer.pendingAssets.put(soundKey, Float.valueOf(volume));
            }
        }
        if (id != null) {
            // Runs outside the lock, with equal left and right volume, priority 1, no loop and
            // normal rate.
            ShortSoundEffectPlayer.soundPool.play(id, volume, volume, 1, 0, 1.0f);
        }
        else {
            ShortSoundEffectPlayer.loadAsset(context, soundKey);
        }
    }
}
