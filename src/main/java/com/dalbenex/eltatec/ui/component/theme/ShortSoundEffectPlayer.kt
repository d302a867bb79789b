/*
 * Plays short UI sounds from the app's assets through one shared SoundPool and a single background
 * thread. Two maps link asset names and sound ids, a set marks the ids whose load has finished,
 * and a pending map keeps a volume for each play request that arrives before its asset is ready.
 * playAsset plays at once when the asset is loaded. Otherwise it records the volume and starts a
 * load, and the load-complete listener plays that volume when the load succeeds. All four
 * collections are read and written only under lock.
 */
package com.dalbenex.eltatec.ui.component.theme

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.dalbenex.eltatec.ui.component.main.screen.playback.PlaybackThreadFactory
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ShortSoundEffectPlayer {
    /**
     * At most three sounds play at once; later plays may displace earlier streams.
     */
    @JvmField internal val soundPool = SoundPool.Builder()
        .setMaxStreams(3)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()
    /**
     * A single thread runs loads and plays in the order they were requested.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(
        PlaybackThreadFactory(1),
    )
    @JvmField internal val lock = Any()
    @JvmField internal val soundIdByAsset = linkedMapOf<String, Int>()
    @JvmField internal val assetBySoundId = linkedMapOf<Int, String>()
    @JvmField internal val loadedSoundIds = linkedSetOf<Int>()

    // Volumes of plays requested while their asset was still loading.
    @JvmField internal val pendingAssets = linkedMapOf<String, Float>()
    init {
        // Status 0 is success. The pending volume is removed even when the load fails, and the
        // play itself is handed to the executor outside the lock.
        soundPool.setOnLoadCompleteListener { _, sampleId, status ->
            val volume = synchronized(lock) {
                if (status == 0) {
                    loadedSoundIds.add(sampleId)
                }
                assetBySoundId[sampleId]?.let { pendingAssets.remove(it) }
            }
            if (status == 0 && volume != null) {
                executor.execute {
                    runCatching { soundPool.play(sampleId, volume, volume, 1, 0, 1f) }
                }
            }
        }
    }
    fun preloadAsset(
        context: Context,
        assetName: String,
    ) {
        // The queued task keeps only the application context.
        val appContext = context.applicationContext
        executor.execute {
            loadAsset(appContext, assetName)
        }
    }
    fun playAsset(
        volume: Float = 1f,
        context: Context,
        assetName: String,
    ) {
        val appContext = context.applicationContext
        // This returns before queuing anything when AppSoundPolicy reports a non-normal ringer.
        if (AppSoundPolicy.isRingerNotNormal(appContext)) return
        executor.execute {
            val soundId = synchronized(lock) {
                // An id that is mapped but not yet in loadedSoundIds is still loading. Its volume
                // is recorded, and a later request overwrites an earlier one, while loadAsset
                // returns early because the name is already mapped.
                val loadedId = soundIdByAsset[assetName]?.takeIf { loadedSoundIds.contains(it) }
                if (loadedId == null) {
                    pendingAssets[assetName] = volume
                }
                loadedId
            }
            if (soundId != null) {
                runCatching { soundPool.play(soundId, volume, volume, 1, 0, 1f) }
            } else {
                loadAsset(appContext, assetName)
            }
        }
    }
    @JvmStatic fun loadAsset(appContext: Context, assetName: String) {
        synchronized(lock) {
            if (soundIdByAsset.containsKey(assetName)) return
            // A failure to open the asset, or a zero id from load, gives null.
            val soundId = runCatching {
                appContext.assets.openFd(assetName).use { assetDescriptor ->
                    soundPool.load(assetDescriptor, 1)
                }
            }.getOrNull()?.takeIf { it != 0 }
            if (soundId == null) {
                pendingAssets.remove(assetName)
                return
            }
            // load runs while lock is held, so the listener's lookup waits until both entries
            // exist.
            soundIdByAsset[assetName] = soundId
            assetBySoundId[soundId] = assetName
        }
    }
}
