/*
 * Completes the short-sound load path when SoundPool reports a sample. It finds the asset key for
 * the sample id and ignores ids with no key. On success it marks the id as loaded and plays any
 * volume queued for that key. On failure it removes the key and id from all three maps, so the
 * next request starts a fresh load.
 */
package com.dalbenex.eltatec.ui.component.theme;

import android.media.SoundPool;

import java.util.LinkedHashMap;

public final class SoundPoolLoadCompleteListener implements SoundPool.OnLoadCompleteListener {

    public SoundPoolLoadCompleteListener() {
        super();
    }

    @Override
    public final void onLoadComplete(final SoundPool soundPool, final int sampleId, final int status) {
        Float volume;
        synchronized (ShortSoundEffectPlayer.lock) {
            final LinkedHashMap assetBySoundId = ShortSoundEffectPlayer.assetBySoundId;
            final String soundKey = (String) assetBySoundId.get(sampleId);
            if (soundKey == null) {
                return;
            }
            // SoundPool reports status 0 for a successful load.
            if (status == 0) {
                ShortSoundEffectPlayer.loadedSoundIds.add(Integer.valueOf(sampleId));
                // Removing the queued volume makes a waiting request play exactly once. If nothing
                // was queued, the sample is only marked as loaded.
                volume = (Float) ShortSoundEffectPlayer.pendingAssets.remove(soundKey);
            }
            else {
                // Loading failed: forget the sample entirely
                ShortSoundEffectPlayer.soundIdByAsset.remove(soundKey);
                assetBySoundId.remove(Integer.valueOf(sampleId));
                ShortSoundEffectPlayer.pendingAssets.remove(soundKey);
                volume = null;
            }
        }
        if (volume == null) {
            return;
        }
        // Plays after the lock is released, with the same settings as the immediate path in
        // ShortSoundLoadRunnable.
        ShortSoundEffectPlayer.soundPool.play(sampleId, volume, volume, 1, 0, 1.0f);
    }
}
