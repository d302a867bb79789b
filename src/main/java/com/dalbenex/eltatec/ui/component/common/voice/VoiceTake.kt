/*
 * Captures 16 kHz mono PCM16 audio on a background thread and streams it through a pipe into an
 * on-device SpeechRecognizer. In parallel, a separate MediaRecorder on the same voice-recognition
 * source writes an AAC .m4a file. start(), on the main thread, builds the pipe, recognizer and
 * AudioRecord, then launches the capture thread. The listener turns segment and final results into
 * timed sentences using the captured sample count, and progress goes out through onTranscript and
 * onLevel. stop() ends the loop, waits for the recorder outcome and a final signal, then returns
 * the file with its sentences, or deletes it and returns null when failed is set or nothing was
 * recognized.
 */
package com.dalbenex.eltatec.ui.component.common.voice

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.annotation.MainThread
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerManager
import com.dalbenex.eltatec.utils.LogUtil
import java.io.File
import java.io.IOException
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 录音时把 PCM16 语音经管道送给设备端 SpeechRecognizer 转成文字，
 * 同时把录音写入 .m4a 音频文件。
 */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
class VoiceTake(
    private val context: Context,
    private val language: String,
    private val outputDir: File,
    /** 已确定的句子 + 当前未完成的文字 */
    private val onTranscript: (sentences: List<VoiceSentence>, partial: String) -> Unit = { _, _ -> },
    val onFinished: () -> Unit = {},
    /** 音量等级，范围 0..1 */
    val onLevel: (Float) -> Unit = {},
    /** Called on the main thread once capture runs, with its time limit in seconds (null: none). */
    private val onStarted: (Double?) -> Unit = {},
) {
    val mainExecutor = ContextCompat.getMainExecutor(context)
    /**
     * Callbacks run on the main thread. Each committed sentence spans sentenceStart to the current
     * seconds, and its end becomes the next start, so sentences tile the take: segments at 2.5 s
     * and 5.1 s give (0.0, 2.5) and (2.5, 5.1).
     */
    private val listener = object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            // A blank final result adds nothing, stop()'s wait is released either way, and
            // onTranscript is not called here.
            firstResult(results)?.trim()?.takeIf { it.isNotEmpty() }?.let {
                sentences += VoiceSentence(sentenceStart, seconds, it)
                sentenceStart = seconds
                partialText = ""
            }
            resultReady.complete(Unit)
        }

        override fun onSegmentResults(segmentResults: Bundle) {
            // A segment result commits a sentence and clears the partial text, then publishes a
            // copy of the list so callers never hold the live one.
            val text = firstResult(segmentResults)?.trim().orEmpty()
            partialText = ""
            if (text.isNotEmpty()) {
                val segmentEnd = seconds
                sentences += VoiceSentence(sentenceStart, segmentEnd, text)
                sentenceStart = segmentEnd
            }
            onTranscript(sentences.toList(), partialText)
        }

        // The segmented session is keyed to the audio source, so this fires once that source ends;
        // it releases stop()'s wait.
        override fun onEndOfSegmentedSession() {
            resultReady.complete(Unit)
        }

        override fun onPartialResults(partialResults: Bundle?) {
            // Replaces rather than appends the pending text; a missing result becomes empty.
            partialText = firstResult(partialResults) ?: ""
            onTranscript(sentences.toList(), partialText)
        }

        // Every error releases stop()'s wait; only the two language errors set failed, which makes
        // stop() delete the file and return null.
        override fun onError(error: Int) {
            // 没听到内容或超时不算错误；语言不可用时整段作废
            if (error != SpeechRecognizer.ERROR_NO_MATCH &&
                error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT
            ) {
                LogUtil.i("input_error_$error", 500)
                if (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ||
                    error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                ) {
                    failed = true
                }
            }
            resultReady.complete(Unit)
        }

        override fun onReadyForSpeech(params: Bundle?) {
            // 识别器已持有管道读端，本进程的副本可以关闭
            closePipe()
        }

        override fun onBeginningOfSpeech() = Unit
        override fun onEndOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    /**
     * Created and used on the main thread; stop() and cancel() post destroy or cancel through
     * mainExecutor.
     */
    @JvmField internal var recognizer: SpeechRecognizer? = null
    /**
     * Committed sentences, appended only by the listener.
     */
    private val sentences = arrayListOf<VoiceSentence>()
    private var partialText = ""
    /**
     * Start time in seconds of the next sentence, advanced to each committed sentence's end.
     */
    private var sentenceStart = 0.0
    /**
     * This process's copy of the pipe read end; the synchronized swap in closePipe closes it at
     * most once, whether from onReadyForSpeech or cancel().
     */
    @Volatile private var audioPipe: ParcelFileDescriptor? = null
    /**
     * Completed by the first of onResults, onEndOfSegmentedSession, onError or a failed start;
     * later complete() calls do nothing.
     */
    private val resultReady = CompletableDeferred<Unit>()
    /**
     * True once MediaRecorder started in the capture thread, false if setup threw; always
     * completed, in a finally block.
     */
    val outcome = CompletableDeferred<Boolean>()

    @JvmField internal var outputFile: File? = null
    /**
     * Written by stop(), cancel() and a caller ending the capture, polled by the capture loop on each read.
     */
    @Volatile var capturing = false
    /**
     * Count of 16-bit samples captured, written only by the capture thread.
     */
    @Volatile var samplesRecorded = 0L
    /**
     * Set by failed setup in start(), a dead capture or a language error; any true value makes
     * stop() return null.
     */
    var failed = false

    fun closePipe() {
        val pipe = synchronized(this) { audioPipe.also { audioPipe = null } } ?: return
        runCatching { pipe.close() }
    }

    private fun failStart(): Boolean {
        failed = true
        recognizer?.destroy()
        recognizer = null
        outcome.complete(false)
        resultReady.complete(Unit)
        return false
    }

    /** 已录制的时长（秒） */
    val seconds: Double get() = samplesRecorded / SAMPLE_RATE.toDouble()

    /**
     * Suspends until the capture thread reports its MediaRecorder outcome, then at most 6 s for the
     * recognizer's final signal; a recognizer that never reports ends the wait at the time limit.
     */
    suspend fun stop(): VoiceTakeResult? {
        // Makes the capture loop exit; its finally closes the pipe, so the recognizer sees the end
        // of its audio and reports its last results.
        capturing = false
        val recSuccess = outcome.await()
        withTimeoutOrNull(6_000) { resultReady.await() }
        closePipe()
        mainExecutor.execute { recognizer?.destroy() }
        // No file means start() returned before choosing one.
        val file = outputFile ?: return null
        if (!recSuccess || failed) {
            file.delete()
            return null
        }
        // Unfinished partial text becomes a last sentence from sentenceStart to now: partial text
        // at 7.3 s after a sentence ending at 6.0 gives (6.0, 7.3).
        val spoken = sentences + listOfNotNull(partialText.trim().takeIf { it.isNotEmpty() }?.let {
            VoiceSentence(sentenceStart, seconds, it)
        })
        // Takes with no recognized words or no captured audio are deleted.
        if (spoken.isEmpty() || seconds <= 0) {
            file.delete()
            return null
        }
        val duration = seconds
        return VoiceTakeResult(
            file = file,
            duration = duration,
            sentences = ArrayList(spoken.map { it.copy(end = it.end.coerceAtMost(seconds)) }),
        )
    }

    /**
     * Does not suspend: stops the capture loop, cancels recognition on the main thread and closes
     * the read-end copy on a new thread.
     */
    fun cancel() {
        capturing = false
        mainExecutor.execute { recognizer?.cancel() }
        Thread { closePipe() }.start()
    }

    /**
     * Each failure path sets failed and returns false, closing the pipes it opened; true means the
     * capture thread is running.
     */
    @SuppressLint("MissingPermission")
    @MainThread
    fun start(): Boolean {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return failStart()
        }
        MediaPlayerManager.shared?.stopAll()

        // pipes[0] is the read end handed to the recognizer, pipes[1] the write end the capture
        // thread feeds.
        val pipes = runCatching { ParcelFileDescriptor.createPipe() }.getOrElse {
            return failStart()
        }
        outputDir.mkdirs()
        val file = File(outputDir, "voice-${System.currentTimeMillis()}.m4a")
        outputFile = file

        recognizer = runCatching {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        }.getOrElse {
            pipes.forEach { it.close() }
            return failStart()
        }
        recognizer!!.setRecognitionListener(listener)

        // Points recognition at the pipe as a mono 16 kHz PCM16 source instead of the microphone,
        // with partial results and a segmented session that lasts as long as that source.
        val intent = Intent(
            RecognizerIntent.ACTION_RECOGNIZE_SPEECH
        ).putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        ).putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            .putExtra(
                RecognizerIntent.EXTRA_AUDIO_SOURCE,
                pipes[0]
            )
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
            .putExtra(
                RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING,
                AudioFormat.ENCODING_PCM_16BIT
            )
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, SAMPLE_RATE)
            .putExtra(
                RecognizerIntent.EXTRA_SEGMENTED_SESSION,
                RecognizerIntent.EXTRA_AUDIO_SOURCE
            )
            .putExtra(
                RecognizerIntent.EXTRA_ENABLE_FORMATTING,
                RecognizerIntent.FORMATTING_OPTIMIZE_QUALITY
            )
            .putExtra(RecognizerIntent.EXTRA_HIDE_PARTIAL_TRAILING_PUNCTUATION, true)

        // At least 3200 bytes, which is 1600 samples or 0.1 s at 16 kHz; the AudioRecord's own
        // buffer is twice the size each read uses.
        val bufferSize =
            maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, FORMAT), 3200)
        val audioRecord = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE, CHANNEL, FORMAT, bufferSize * 2
            )
        }.getOrNull()?.takeIf {
            // An AudioRecord that was built but did not initialize is handled like a failed
            // constructor.
            (it.state == AudioRecord.STATE_INITIALIZED).also { ok -> if (!ok) it.release() }
        } ?: run {
            pipes.forEach { it.close() }
            return failStart()
        }

        // Listening is requested before any audio is written into the pipe.
        runCatching { recognizer!!.startListening(intent) }.onFailure {
            audioRecord.release()
            pipes.forEach { it.close() }
            return failStart()
        }

        // Kept only so closePipe can drop this process's copy of the read end.
        audioPipe = pipes[0]
        // Set before the thread starts so the loop's first check sees it.
        capturing = true
        Thread({
            var success = false
            var recorder: MediaRecorder? = null
            // Closing this stream closes the write end of the pipe.
            val pipeOut = ParcelFileDescriptor.AutoCloseOutputStream(pipes[1])
            // Starts PCM capture and the parallel file recorder; IOException and
            // IllegalStateException set failed, and the loop below runs either way.
            try {
                audioRecord.startRecording()
                recorder = MediaRecorder(context)
                recorder.apply {
                    setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    setAudioSamplingRate(SAMPLE_RATE)
                    setAudioEncodingBitRate(96_000)
                    setAudioChannels(1)
                    setOutputFile(file)
                    prepare()
                    start()
                }
                success = true
                mainExecutor.execute { onStarted(null) }
            } catch (ioe: IOException) {
                LogUtil.i("input_error_${ioe.message}.start", 500)
                failed = true
            } catch (ise: IllegalStateException) {
                LogUtil.i("input_error_${ise.message}.start", 500)
                failed = true
            } finally {
                // In finally, so stop() gets false instead of waiting forever when setup throws.
                outcome.complete(success)
            }
            val buffer = ByteArray(bufferSize)
            var feeding = true
            try {
                while (capturing) {
                    val read = audioRecord.read(buffer, 0, buffer.size)
                    // Dead-object and invalid-operation codes end the take as failed; zero and
                    // other negative codes are retried.
                    if (read <= 0) {
                        if (read == AudioRecord.ERROR_DEAD_OBJECT || read == AudioRecord.ERROR_INVALID_OPERATION) {
                            failed = true
                            break
                        }
                        continue
                    }
                    // 识别器关闭管道后不再喂数据，录音照常继续
                    if (feeding) {
                        // An IOException means the recognizer closed its end; feeding stops, but
                        // the sample count and level keep updating.
                        try {
                            pipeOut.write(buffer, 0, read)
                        } catch (e: IOException) {
                            feeding = false
                        }
                    }
                    // A 3200-byte read adds 1600 samples, advancing seconds by 0.1.
                    samplesRecorded += read / 2  // PCM16 每个采样 2 字节
                    val level = rmsLevel(read, buffer)
                    // The level is posted to the main thread once per read.
                    mainExecutor.execute { onLevel(level) }
                }
            } finally {
                // Closing the write end first lets the recognizer see the end of its audio source.
                runCatching { pipeOut.close() }
                runCatching {
                    audioRecord.stop()
                }
                // MediaRecorder.stop throws when the recorder never started or captured nothing,
                // so it is wrapped.
                runCatching { recorder?.stop() }
                recorder?.release()
                audioRecord.release()
                // Exceptions from onFinished are printed, not rethrown on the main thread.
                mainExecutor.execute {
                    try {
                        onFinished()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }, "VoiceTake").start()

        return true
    }

    companion object {
        /**
         * Shared by the pipe format, AudioRecord, MediaRecorder and the seconds conversion.
         */
        const val SAMPLE_RATE = 16_000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val FORMAT = AudioFormat.ENCODING_PCM_16BIT

        /** 把 PCM16 数据的 RMS 换算成 [0,1] 的音量等级 */
        fun rmsLevel(validBytes: Int, buffer: ByteArray): Float {
            var sum = 0.0
            var count = 0
            var i = 0
            while (i + 1 < validBytes) {
                // Little-endian: the low byte is masked unsigned and the signed high byte is
                // shifted, so samples span -32768..32767; an odd trailing byte is skipped.
                val sample = (buffer[i].toInt() and 0xFF) or (buffer[i + 1].toInt() shl 8)
                sum += sample.toDouble() * sample
                count++
                i += 2
            }
            // count is 0 when fewer than two valid bytes were read.
            if (count == 0) return 0f
            val rms = sqrt(sum / count) / 32768.0   // 0..1
            // -50 dB..-10 dB 映射到 0..1，再做 gamma 校正
            val db = 20.0 * log10(maxOf(rms, 1e-9))
            // Example: rms 0.01 is -40 dB, (−40+50)/40 = 0.25, 0.25^0.7 ≈ 0.38; rms from about
            // 0.316 (-10 dB) upward clamps to 1, and the 1e-9 floor keeps log10 finite.
            return ((((db + 50) / 40).coerceIn(0.0, 1.0)).pow(0.7)).toFloat()
        }

        /** 取识别结果中的第一条 */
        private fun firstResult(results: Bundle?): String? =
            results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
    }
}
