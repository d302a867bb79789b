// Stand-in for SoundPool's native sample loader, which the JVM under Robolectric does not have:
// Robolectric's ShadowSoundPool loads by path and by resource id, but a sound opened from the app's
// assets (a file descriptor) would get sample id 0 and never load. _load gives each sample an id
// and, as the native loader does once a sample is decoded, reports the load to the listener on the
// main looper. Plays are kept by sample id.
package com.dalbenex.eltatec.stub.media

import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import java.io.FileDescriptor
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSoundPool

@Implements(SoundPool::class)
class ShadowNativeSoundPool : ShadowSoundPool() {
    @RealObject private lateinit var pool: SoundPool
    private var listener: SoundPool.OnLoadCompleteListener? = null
    private val sampleIds = AtomicInteger(1)

    /** Sample ids in the order they were played. */
    val playedSampleIds: MutableList<Int> = Collections.synchronizedList(ArrayList())

    @Implementation
    override fun setOnLoadCompleteListener(listener: SoundPool.OnLoadCompleteListener?) {
        this.listener = listener
        super.setOnLoadCompleteListener(listener)
    }

    @Implementation
    protected fun _load(fd: FileDescriptor, offset: Long, length: Long, priority: Int): Int {
        val id = sampleIds.getAndIncrement()
        Handler(Looper.getMainLooper()).post { listener?.onLoadComplete(pool, id, 0) }
        return id
    }

    @Implementation
    override fun _play(soundID: Int, leftVolume: Float, rightVolume: Float, priority: Int, loop: Int, rate: Float, playerIId: Int): Int {
        playedSampleIds += soundID
        return super._play(soundID, leftVolume, rightVolume, priority, loop, rate, playerIId)
    }
}
