/*
 * Runs a blocking 16 kHz mono float microphone loop on the caller's thread. It feeds each block to
 * BreathAnalysis and forwards results to onBreath through a main-thread Handler. Callers stop the
 * loop by clearing the flag they passed in, which also suppresses callbacks already queued.
 */
package com.dalbenex.eltatec.ui.component.main.screen.tree

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

class BreathDetector(val context: Context) {
    var listening: AtomicBoolean? = null
    var onBreath: (Double) -> Unit = {}
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Reads the microphone on the calling thread until [flag] turns false, and posts each breath
     * strength to [onBreath] on the main thread; NaN when a breath ends.
     */
    @SuppressLint("MissingPermission")
    fun listen(flag: AtomicBoolean) {
        val rate = 16000
        val size = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT)
        // A non-positive size is an error code, meaning this format is unsupported.
        if (size <= 0) return
        // Construction can throw, for example without microphone permission; listening then ends
        // silently.
        val record = runCatching {
            AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT, size)
        }.getOrNull() ?: return
        try {
            if (record.state != AudioRecord.STATE_INITIALIZED) return
            record.startRecording()
            val analysis = BreathAnalysis(rate.toDouble())
            // The buffer size is in bytes and each float sample takes 4 bytes.
            val samples = FloatArray(size / 4)
            var breathing = false
            while (flag.get()) {
                val count = record.read(samples, 0, samples.size, AudioRecord.READ_BLOCKING)
                // Negative counts are read errors and end the loop.
                if (count < 0) break
                val strength = analysis.processSamples(samples, count)
                // Posts every breathing block, plus the first block after a breath ends (as NaN),
                // then stays quiet until the next breath.
                if (strength != null || breathing) {
                    breathing = strength != null
                    val value = strength ?: Double.NaN
                    // Rechecked on the main thread so nothing is delivered after listening is
                    // stopped.
                    handler.post { if (flag.get()) onBreath(value) }
                }
            }
        } finally {
            // stop() can throw if recording never started; release() still runs.
            runCatching { record.stop() }
            record.release()
        }
    }
}
