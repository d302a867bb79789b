/*
 * Runs one of two jobs on the thread that executes it: getting, renewing or releasing an offline
 * DRM licence and reporting the key set id through a future, or recording microphone PCM, copying
 * it to a pipe, AAC-encoding it and muxing it into an MP4 file. The two secondary constructors
 * choose the job through kind and leave the other job's fields null, and run dispatches on kind.
 * In the voice job, the owning VoiceTake's capturing flag is read on every loop pass, and clearing
 * it ends input. Each path through encode completes owner.outcome exactly once, after the
 * recorder, pipe, encoder and muxer have been released.
 */
package androidx.media3.exoplayer.drm

import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.ParcelFileDescriptor
import androidx.media3.common.Format
import com.google.common.util.concurrent.SettableFuture
import com.dalbenex.eltatec.ui.component.common.voice.VoiceTake
import com.dalbenex.eltatec.ui.component.common.voice.VoiceTakeCleanupTask
import java.io.File

/** Runs either an offline licence request or a voice take's record-and-encode loop. */
class VoiceEncodeTask private constructor(
    private val kind: Int,
    private val licenseHelper: OfflineLicenseHelper?,
    private val licenseMode: Int,
    private val keySetId: ByteArray?,
    private val keySetIdFuture: SettableFuture<ByteArray>?,
    private val format: Format?,
    private val owner: VoiceTake?,
    private val recorder: AudioRecord?,
    private val pipe: Array<ParcelFileDescriptor>?,
    private val out: File?,
    private val bufSize: Int,
) : Runnable {

    /**
     * Licence job: the voice fields stay null and bufSize is 0.
     */
    constructor(
        licenseHelper: OfflineLicenseHelper,
        licenseMode: Int,
        keySetId: ByteArray?,
        keySetIdFuture: SettableFuture<ByteArray>,
        format: Format,
    ) : this(KIND_LICENSE, licenseHelper, licenseMode, keySetId, keySetIdFuture, format, null, null, null, null, 0)

    /**
     * Voice job: the licence fields stay null. pipe[1] is the end that receives raw PCM.
     */
    constructor(
        owner: VoiceTake,
        recorder: AudioRecord,
        pipe: Array<ParcelFileDescriptor>,
        out: File,
        bufSize: Int,
    ) : this(KIND_VOICE, null, 0, null, null, null, owner, recorder, pipe, out, bufSize)

    /**
     * On the licence path, any throwable from the helper or from a failed null assertion becomes
     * the future's exception. Otherwise the future gets the returned key set id.
     */
    override fun run() {
        when (kind) {
            // The helper's own download/renew/release calls stand for its private session lambda.
            KIND_LICENSE -> runCatching {
                when {
                    // In release mode the given id is released and then returned as the future's
                    // value. A null id fails the assertion, so the future gets an exception
                    // instead.
                    licenseMode == DefaultDrmSessionManager.MODE_RELEASE -> keySetId!!.also { licenseHelper!!.releaseLicense(it) }
                    // With no stored id a fresh licence is downloaded for format. With an id, that
                    // id is renewed.
                    keySetId == null -> licenseHelper!!.downloadLicense(format!!)
                    else -> licenseHelper!!.renewLicense(keySetId)
                }
            }.fold({ keySetIdFuture!!.set(it) }, { keySetIdFuture!!.setException(it) })
            else -> encode(owner!!, recorder!!, pipe!!, out!!, bufSize)
        }
    }

    private fun encode(
        owner: VoiceTake,
        recorder: AudioRecord,
        pipe: Array<ParcelFileDescriptor>,
        out: File,
        bufSize: Int,
    ) {
        // Closing this stream also closes pipe[1], so the reader of the pipe sees end of stream.
        val pfdOut = ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        // Becomes true only when end of stream arrives after a track was added. Only then is
        // mux.stop attempted.
        var muxerRunning = false
        try {
            val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            encoder = enc
            enc.configure(
                MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC,
                    SAMPLE_RATE,
                    1
                ).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, 48_000)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufSize * 2)
                },
                null, null, MediaCodec.CONFIGURE_FLAG_ENCODE
            )
            enc.start()
            val mux = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = mux
            recorder.startRecording()
            // Posted to the owner's main executor only after recording has started.
            owner.mainExecutor.execute(VoiceTakeCleanupTask(owner.onFinished, 3))

            var audioTrack = -1
            var inputDone = false
            var streamOpen = true
            val pcm = ByteArray(bufSize)
            val info = MediaCodec.BufferInfo()

            while (true) {
                if (!inputDone) {
                    // Waits up to 10 ms for an input buffer. On timeout the pass skips straight to
                    // draining output.
                    val inIdx = enc.dequeueInputBuffer(10_000L)
                    if (inIdx >= 0) {
                        val ibuf = enc.getInputBuffer(inIdx)!!
                        var n = 0
                        // Once capturing is off, n stays 0, so the end-of-stream buffer queued
                        // below is empty.
                        if (owner.capturing) {
                            n = recorder.read(pcm, 0, minOf(bufSize, ibuf.capacity()))
                            // A negative read result counts as no data.
                            if (n < 0) n = 0
                            if (n > 0) {
                                // A failed pipe write only stops later pipe writes. Encoding
                                // continues.
                                if (streamOpen) runCatching { pfdOut.write(pcm, 0, n) }.onFailure { streamOpen = false }
                                owner.onLevel(VoiceTake.rmsLevel(n, pcm))
                            }
                        }
                        ibuf.clear()
                        ibuf.put(pcm, 0, n)
                        // pts comes from the samples counted before this buffer, at two bytes per
                        // sample. For example, after 32000 samples pts is 32000 * 1000000 / 16000
                        // = 2000000 µs, and a 3200-byte read then adds 1600 samples.
                        val pts = owner.samplesRecorded * 1_000_000L / SAMPLE_RATE
                        owner.samplesRecorded += n / 2L
                        if (owner.capturing) {
                            enc.queueInputBuffer(inIdx, 0, n, pts, 0)
                        } else {
                            enc.queueInputBuffer(inIdx, 0, n, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                            runCatching { recorder.stop() }
                            runCatching { pfdOut.close() }
                            streamOpen = false
                        }
                    }
                }
                // While input continues, output is only polled. After end of stream, each wait
                // lasts up to 10 ms.
                var outIdx = enc.dequeueOutputBuffer(info, if (inputDone) 10_000L else 0L)
                while (outIdx != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The track is added and the muxer started when the encoder reports its
                        // output format. Samples that come before this are dropped by the
                        // audioTrack check below.
                        audioTrack = mux.addTrack(enc.outputFormat)
                        mux.start()
                    } else if (outIdx >= 0) {
                        val obuf = enc.getOutputBuffer(outIdx)!!
                        // Codec-config buffers are not written as samples.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                        if (info.size > 0 && audioTrack >= 0) mux.writeSampleData(audioTrack, obuf, info)
                        enc.releaseOutputBuffer(outIdx, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            if (audioTrack >= 0) muxerRunning = true
                            break
                        }
                    }
                    outIdx = enc.dequeueOutputBuffer(info, 0L)
                }
                // The inner break leaves outIdx on the end-of-stream buffer with its flag still
                // set, so this check ends the outer loop.
                if (outIdx >= 0 && (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0)) break
            }
        } catch (e: Throwable) {
            // Exceptions mark the take as failed; other throwables are rethrown after the same cleanup.
            if (e is Exception) owner.failed = true
            // Cleanup order: recorder, pipe, encoder, then muxer. Each stop is wrapped so that one
            // failure cannot skip the releases after it.
            runCatching { recorder.stop() }
            recorder.release()
            runCatching { pfdOut.close() }
            owner.closePipe()
            runCatching { encoder?.stop() }
            encoder?.release()
            runCatching { muxer?.release() }
            owner.outcome.complete(false)
            if (e !is Exception) throw e
            return
        }

        // Reached only after the loop breaks, so both were assigned inside the try.
        val enc = encoder!!
        val mux = muxer!!
        var ok = false
        runCatching { recorder.stop() }
        recorder.release()
        runCatching { pfdOut.close() }
        owner.closePipe()
        runCatching { enc.stop() }
        enc.release()
        if (muxerRunning) {
            // The outcome is true only if the muxer was running and stopped without throwing.
            if (runCatching { mux.stop() }.isSuccess) ok = true
        }
        runCatching { mux.release() }
        owner.outcome.complete(ok)
    }

    private companion object {
        const val KIND_LICENSE = 0
        const val KIND_VOICE = 1
        /**
         * Used both for the encoder format and for converting sample counts to microseconds.
         */
        const val SAMPLE_RATE = 16000
    }
}
