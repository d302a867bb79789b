package com.dalbenex.eltatec.ui.component.common.voice

import android.content.Context
import android.content.Intent
import android.os.Build
import android.speech.ModelDownloadListener
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.annotation.MainThread
import androidx.annotation.RequiresApi
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale

/**
 * Process-wide availability of on-device speech recognition.
 *
 * Available on-device languages depend only on the device/OS, so the check runs once
 * (see [ensureLanguages]) and is cached for the lifetime of the process. Callers read
 * [canOffer] to decide whether to render the voice-input affordance.
 */
object OnDeviceSpeech {

    /**
     * BCP-47 tags of the downloaded on-device languages. `null` until determined;
     * `[]` when on-device recognition is unsupported OR simply nothing downloaded.
     *
     * Held in a snapshot-observable [MutableState][androidx.compose.runtime.MutableState],
     * so a Compose UI that reads it (via [canOffer]) recomposes when the fetch completes.
     */
    private val languagesState = mutableStateOf<List<String>?>(null)
    /**
     * Reads go through snapshot state, so composables observing this recompose when the fetch
     * replaces it.
     */
    var languages: List<String>?
        get() = languagesState.value
        private set(value) { languagesState.value = value }

    /** Tags the user could download (supported − installed), sorted by display name, from the last check. */
    private val downloadableState = mutableStateOf<List<String>>(emptyList())
    var downloadable: List<String>
        get() = downloadableState.value
        private set(value) { downloadableState.value = value }

    /** Languages the OS reported as pending on-device download in the last check. */
    var pendingLanguages: Set<String> = emptySet()
        /**
         * This is a plain field, not snapshot state, so reading it does not trigger recomposition.
         */
        private set

    /** Tag whose download is in flight right now, or null. Process-global. */
    private val downloadingState = mutableStateOf<String?>(null)
    var downloading: String?
        get() = downloadingState.value
        private set(value) { downloadingState.value = value }

    /** Tags already handed to [downloadAhead] in this process. */
    private val pendingDownloads = LinkedHashSet<String>()

    /**
     * Triggers the on-device model download for [tag].
     *
     * [onDone] receives `true` when [tag] is installed afterwards, `false` when the
     * download failed or no on-device recognizer could be created, and `null` when the
     * download was only scheduled or its outcome is unknown. Does nothing (and never
     * calls [onDone]) below API 33 or while another download is in flight.
     */
    @MainThread
    fun download(context: Context, tag: String, onDone: (Boolean?) -> Unit) {
        // This returns without calling onDone. downloadAhead checks the same conditions first, so
        // its continuation is not left waiting.
        if (Build.VERSION.SDK_INT < 33 || downloading != null) {
            return
        }
        // The application context is used because the recognizer and the re-probe coroutine can
        // outlive the caller's context.
        val applicationContext = context.applicationContext
        val recognizer = runCatching {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(applicationContext)
        }.getOrNull()

        // The slot has not been claimed yet, so nothing needs releasing here.
        if (recognizer == null) {
            onDone(false)
            return
        }

        /** Shared completion: destroy the recognizer, re-probe the languages, and report
         *  whether [tag] took; [ok] non-null means the download reported an outcome. */
        fun finish(ok: Boolean?) {
            // The recognizer is destroyed before the re-probe, which creates its own recognizer.
            recognizer.destroy()
            // The re-probe must outlive this call, so it runs in its own main-thread
            // scope; a SupervisorJob keeps one failed probe from affecting another.
            CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
                updateLanguages(
                    if (Build.VERSION.SDK_INT >= 33 &&
                        SpeechRecognizer.isOnDeviceRecognitionAvailable(applicationContext)
                    ) {
                        fetchSupportedLanguages(applicationContext)
                    } else {
                        emptyList()
                    },
                )
                // The slot is released only after the language list has been refreshed, so a new
                // download cannot start against a stale list, and onDone sees the updated
                // languages.
                clearDownloading()
                onDone(
                    when {
                        // An installed tag counts as success whatever the listener reported, even
                        // after onError or onScheduled.
                        tag in languages.orEmpty() -> true
                        // The outcome was reported but the tag is still not installed. This covers
                        // onSuccess whose model is not yet listed, and onError.
                        ok != null -> false
                        else -> null
                    },
                )
            }
        }

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag)
        // Claim the per-process slot before any async work, so no second call can slip in.
        downloading = tag
        if (Build.VERSION.SDK_INT >= 34) {
            runCatching {
                recognizer.triggerModelDownload(
                    intent,
                    ContextCompat.getMainExecutor(applicationContext),
                    object : ModelDownloadListener {
                        // Called on the main executor, which is the main thread.
                        override fun onScheduled() = finish(null)
                        override fun onSuccess() = finish(true)
                        override fun onError(errorCode: Int) {
                            finish(false)
                        }
                        override fun onProgress(completedPercent: Int) {} // not surfaced in the UI
                    },
                )
            }.onFailure {
                // The listener never fires when the trigger itself throws.
                finish(false)
            }
        } else {
            // API 33: no listener overload, so the outcome is unknown.
            runCatching { recognizer.triggerModelDownload(intent) }
            // This runs straight after the trigger whether or not it threw, so API 33 callers
            // always get null unless the tag is already installed.
            finish(null)
        }
    }

    /**
     * Starts [tag]'s model download ahead of time and suspends until [download] reports.
     *
     * Returns `null` without downloading below API 33, while a download is in flight
     * ([downloading] non-null), when the OS already has [tag] in [pendingLanguages], or
     * when [tag] was already requested here in this process.
     */
    @MainThread
    suspend fun downloadAhead(context: Context, tag: String): Boolean? {
        // add() comes last, so the tag is recorded only when every other check passes. Entries are
        // never removed, so each tag is requested at most once per process, even after a failure.
        if (Build.VERSION.SDK_INT < 33 ||
            downloading != null ||
            tag in pendingLanguages ||
            !pendingDownloads.add(tag) // already requested this tag — no second intent
        ) {
            return null
        }
        // Cancelling the caller does not stop the download. The isActive guard drops the late
        // result instead of resuming a cancelled continuation.
        return suspendCancellableCoroutine<Boolean?> { continuation ->
            download(context, tag) { ok ->
                if (continuation.isActive) continuation.resume(ok)
            }
        }
    }

    /**
     * Returns the cached language list, querying the system when it is missing or empty.
     * Only a non-empty list is served from the cache; otherwise the system is asked again.
     */
    @MainThread
    suspend fun ensureLanguages(context: Context): List<String> {
        // An empty result is not served from the cache, so every call re-queries the system while
        // nothing is installed.
        languages?.takeIf { it.isNotEmpty() }?.let { return it }
        val applicationContext = context.applicationContext
        val result = if (Build.VERSION.SDK_INT >= 33 && SpeechRecognizer.isOnDeviceRecognitionAvailable(applicationContext)) {
            fetchSupportedLanguages(applicationContext)
        } else {
            emptyList()
        }
        updateLanguages(result)
        return result
    }

    private fun clearDownloading() { downloading = null }

    /** Replace the cached language list. */
    private fun updateLanguages(new: List<String>) {
        languages = new
    }

    /**
     * Asks an on-device recognizer which languages are installed, refreshing [downloadable]
     * and [pendingLanguages] along the way. Gives up after 5 seconds; no answer counts as
     * nothing installed, supported or pending. The recognizer is destroyed before returning.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private suspend fun fetchSupportedLanguages(context: Context): List<String> {
        val recognizer = runCatching {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        }.getOrNull() ?: return emptyList()
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        // On timeout the support is null, which also resets downloadable and pendingLanguages to
        // empty. The recognizer is destroyed on that path too.
        return try { withTimeoutOrNull(5_000) {
            suspendCancellableCoroutine<RecognitionSupport?> { cont ->
                runCatching {
                    recognizer.checkRecognitionSupport(
                        intent,
                        ContextCompat.getMainExecutor(context),
                        object : RecognitionSupportCallback {
                            override fun onSupportResult(support: RecognitionSupport) {
                                if (cont.isActive) cont.resume(support)
                            }
                            override fun onError(errorCode: Int) {
                                if (cont.isActive) cont.resume(null)
                            }
                        },
                    )
                }.onFailure {
                    if (cont.isActive) cont.resume(null) // resume exactly once
                }
            }
        }.let { support ->
            val available = support?.installedOnDeviceLanguages ?: emptyList()
            val supportedNames = support?.supportedOnDeviceLanguages ?: emptyList()
            // For example, supported [en-US, de-DE, fr-FR] and installed [en-US] give [de-DE,
            // fr-FR], ordered by "Deutsch" before "Français".
            downloadable = supportedNames.filter { it !in available }.sortedBy { displayNameOf(it) }
            val pendingTags = (support?.pendingOnDeviceLanguages ?: emptyList()).toSet()
            pendingLanguages = pendingTags
            available
        } } finally { recognizer.destroy() }
    }

    /** The language's name in its own locale, first letter title-cased. */
    fun displayNameOf(tag: String): String {
        val locale = Locale.forLanguageTag(tag)
        val name = locale.getDisplayName(locale)
        return if (name.isNotEmpty()) {
            // Only a lowercase first character changes: "français" becomes "Français", and
            // "Deutsch" is left as is.
            name.replaceFirstChar { if (it.isLowerCase()) it.titlecase(locale) else it.toString() }
        } else {
            // An empty display name is returned as it is.
            name
        }
    }

    /**
     * Pick the offline language to start with: [preferred] when it is installed, else the
     * default-locale match (language and country, then language only), else the first
     * installed. Returns null when nothing is installed.
     */
    fun selectInstalled(preferred: String?, installed: List<String>): String? {
        if (installed.isEmpty()) return null
        if (preferred != null && preferred in installed) return preferred
        val locale = Locale.getDefault()
        // With default locale en-GB and installed [en-US, en-GB], en-GB is chosen. With en-AU,
        // en-US is chosen by the language-only match.
        return installed.firstOrNull {
            val l = Locale.forLanguageTag(it)
            l.language == locale.language && l.country == locale.country
        } ?: installed.firstOrNull { Locale.forLanguageTag(it).language == locale.language }
            ?: installed.first()
    }

    /**
     * Picks a default for "download a language you don't have yet": the downloadable tag
     * matching the default locale (language and country, then language only), else the
     * first downloadable tag. Returns null when nothing is downloadable.
     */
    fun findDefaultDownloadable(): String? {
        val locale = Locale.getDefault()
        // With default de-AT and downloadable [de-DE, fr-FR], de-DE is chosen by the language-only
        // match.
        return downloadable.firstOrNull {
            val l = Locale.forLanguageTag(it)
            l.language == locale.language && l.country == locale.country
        } ?: downloadable.firstOrNull {
            Locale.forLanguageTag(it).language == locale.language
        } ?: downloadable.firstOrNull()
    }

    /**
     * This is false while languages is still null and nothing is downloadable, so the voice input
     * appears only after a check finds something.
     */
    val canOffer: Boolean
        get() = languages?.isNotEmpty() == true || downloadable.isNotEmpty()
}
