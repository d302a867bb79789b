/*
 * Runs a timed, character-by-character reveal of the composer text. start launches a coroutine
 * that waits for text and a composer without focus, then advances revealed while visiblePreview
 * shows that many characters of preview. setText feeds preview and calls sendTyping when the text
 * grows. cancel, finishSend and reconcile clear or end the reveal. The class shares Compose state
 * with the UI and reads the global presentationSettings and ChatKeyFont, and setText has no effect
 * until start has run.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.max
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatTextPresentation(
    private val scope: CoroutineScope,
    private val isComposerFocused: () -> Boolean,
    private val sendTyping: () -> Unit,
) {
    var active by mutableStateOf(false)
        private set
    var armedFont by mutableStateOf<PresentationFont?>(null)
        private set
    var armedSeconds by mutableStateOf<Int?>(null)
        private set
    var preview by mutableStateOf("")
        private set
    private var fontOverride: PresentationFont? = null
    private var secondsOverride: Int? = null
    private var job: Job? = null
    private var revealed = 0
    private var stalls = 0
    private var lastKeyAt = TimeSource.Monotonic.markNow()

    /**
     * revealed stays within preview, because setText clamps it and each reveal step is coerced to
     * the preview length.
     */
    val visiblePreview: String
        get() = preview.take(revealed)

    /** Seconds the armed presentation opens with, before the start or the set override. */
    private val openingSeconds: Int?
        get() = armedSeconds

    /**
     * A null global gives the defaults: a one-second idle advance, no hold, and no saving as
     * default.
     */
    private fun settings(): PresentationSettings = presentationSettings.value ?: PresentationSettings()

    /**
     * The settled font is snapshotted only when the presentation was inactive, so a restart keeps
     * the earlier snapshot. The old job is cancelled first so two loops never advance revealed at
     * once.
     */
    fun start(seconds: Int = 2) {
        if (!active) ChatKeyFont.snapshotSettled()
        job?.cancel()
        active = true
        preview = ""
        revealed = 0
        stalls = 0
        secondsOverride = seconds
        job = scope.launch { execute() }
    }

    fun setText(text: String) {
        // Only growth counts as typing, so deletions update preview without a signal. Resetting
        // lastKeyAt delays the focused reveal for another idleAdvance.
        if (!active || text == preview) return
        if (text.length > preview.length) sendTyping()
        preview = text
        revealed = revealed.coerceAtMost(text.length)
        lastKeyAt = TimeSource.Monotonic.markNow()
    }

    /**
     * Shows the whole preview at once and stops the loop while keeping preview, unlike cancel.
     */
    fun startNow() {
        revealed = preview.length
        armedFont = null
        active = false
        job?.cancel()
    }

    /**
     * Resets every field to idle, then signals once more after preview is cleared.
     */
    fun cancel() {
        job?.cancel()
        active = false
        armedFont = null
        armedSeconds = null
        revealed = 0
        stalls = 0
        fontOverride = null
        secondsOverride = null
        preview = ""
        sendTyping()
    }

    /**
     * The job is cancelled and dropped; overrides survive only when settings save as default.
     */
    fun finishSend() {
        active = false
        armedFont = null
        armedSeconds = null
        job?.cancel()
        job = null
        // This is read before anything is cleared, so the overrides and stall count survive only
        // when saveAsDefault is true.
        val keepStyle = presentationSettings.value?.saveAsDefault == true
        preview = ""
        sendTyping()
        if (!keepStyle) {
            fontOverride = null
            secondsOverride = null
            stalls = 0
        }
    }

    fun setFont(font: PresentationFont) {
        fontOverride = font
    }

    fun setSeconds(seconds: Int) {
        secondsOverride = seconds
    }

    fun reconcile(authoritativeText: String) {
        // Leftover text from an inactive presentation is cleared. An active one is cancelled when
        // the authoritative text stops starting with preview: preview "he" against "hello" keeps
        // running, but against "hat" it cancels.
        when {
            !active && preview.isNotEmpty() -> {
                preview = ""
                sendTyping()
            }
            active && !authoritativeText.startsWith(preview) -> cancel()
        }
    }

    private suspend fun execute(
        wait: Boolean = true,
        seconds: Int? = null,
        font: PresentationFont? = null,
    ) {
        if (font != null) {
            ChatKeyFont.rebuild(font)
        }
        while (true) {
            if (wait) {
                // Polls every 80 ms until there is text and the composer has no focus. lastKeyAt
                // is refreshed on each poll so idle timing starts only after the wait.
                while (true) {
                    val text = preview
                    if (text.isNotEmpty() && !isComposerFocused()) break
                    delay(80)
                    lastKeyAt = TimeSource.Monotonic.markNow()
                }
            }
            revealed = 0
            var lastLen = revealed
            lastKeyAt = TimeSource.Monotonic.markNow()

            revealLoop@while (true) {
                // Precedence is argument, then armedSeconds, then override, then 3. Each tick
                // waits max(1000/s, 120) ms, so s=3 gives 333 ms and s=10 gives 120 ms.
                val s = seconds ?: openingSeconds ?: secondsOverride ?: 3
                for (i in 0 until 28) {
                    // Without focus every tick reveals one character; with focus a tick reveals
                    // only once idleAdvance has passed since the last key.
                    if (!isComposerFocused() || lastKeyAt.elapsedNow() >= settings().idleAdvance) {
                        revealed = (revealed + 1).coerceAtMost(preview.length)
                    }
                    if (revealed >= preview.length) break@revealLoop
                    delay(max(1000L / s, 120L))
                }
                // A 28-tick pass without progress is one stall, and three stalls in a row end the
                // reveal.
                if (revealed == lastLen) {
                    stalls++
                    if (stalls >= 3) break@revealLoop
                } else {
                    stalls = 0
                }
                lastLen = revealed
            }

            // Without hold, the loop ends here. With hold, it waits until active is false and
            // repeats only if the whole preview was revealed.
            if (!settings().holdOnFullMessage) break
            armedFont = null
            while (active) { delay(200) }
            if (revealed < preview.length) break
        }
        // Every exit from the loop ends in cancel, which returns all state to idle.
        cancel()
    }
}

enum class PresentationFont { BOLD, LARGE }

/**
 * How a composer presentation behaves: whether its font and seconds stay as the default after a
 * send, how long after the last key the reveal advances while the composer keeps focus, and
 * whether a full reveal holds until the presentation ends.
 */
data class PresentationSettings(
    val saveAsDefault: Boolean = false,
    val idleAdvance: Duration = 1.seconds,
    val holdOnFullMessage: Boolean = false,
)

/** The presentation settings in force; null means the defaults. */
val presentationSettings = mutableStateOf<PresentationSettings?>(null)

/**
 * The composer's key font: the settled font is snapshotted when a presentation starts, and an
 * armed font rebuilds the current one.
 */
object ChatKeyFont {
    var current by mutableStateOf<PresentationFont?>(null)
        private set
    var settled by mutableStateOf<PresentationFont?>(null)
        private set

    fun snapshotSettled() {
        settled = current
    }

    fun rebuild(font: PresentationFont) {
        current = font
    }
}
