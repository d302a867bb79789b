package com.dalbenex.eltatec.ui.component.common.barista

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.dalbenex.eltatec.ui.component.chat.BaristaSpeakAction
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerManager

/**
 * Singleton that speaks barista guide lines through [TextToSpeech] and exposes the
 * speaking state (mood, current line, current word, spoken length) as Compose state.
 *
 * Pauses the background music of [MediaPlayerManager] while speaking, and sends the
 * lines as an accessibility announcement instead when touch exploration is enabled.
 */
object BaristaSpeaker {
    /**
     * Backing Compose state. The TTS callbacks reach it only through the main-looper handler.
     */
    private val speakingState = mutableStateOf(false)
    private val moodState = mutableStateOf(BaristaMood.TALKING)
    private val currentWordState = mutableStateOf<String?>(null)
    private val wordIndexState = mutableIntStateOf(0)
    private val currentLineState = mutableStateOf<String?>(null)
    private val spokenLengthState = mutableIntStateOf(0)
    private val noticeCountState = mutableIntStateOf(0)

    /**
     * Main-looper handler. The progress listener posts every engine callback here, and
     * announceNickname schedules its delayed narration on it.
     */
    val handler = Handler(Looper.getMainLooper())
    @JvmField internal var guideLines = emptyList<BaristaLine>()
    /**
     * Maps an utterance id to its resolved text, so range callbacks can cut the spoken word out of
     * it.
     */
    @JvmField internal val utteranceTexts = mutableMapOf<String, String>()
    /**
     * Ids of narration utterances not yet finished. An empty set means nothing is being spoken.
     */
    @JvmField internal val activeUtterances = mutableSetOf<String>()

    /**
     * Current speaking state of the barista avatar.
     */
    val isSpeaking: Boolean get() = speakingState.value

    /**
     * Current mood of the barista avatar.
     */
    val mood: BaristaMood get() = moodState.value

    /**
     * The word currently being spoken (reported by TTS progress callbacks).
     */
    val currentWord: String? get() = currentWordState.value

    /**
     * Counter that grows by one for each word reported by TTS progress callbacks.
     */
    val wordIndex: Int get() = wordIndexState.intValue

    /**
     * Full text of the line currently being spoken.
     */
    val currentLine: String? get() = currentLineState.value

    /**
     * End offset within [currentLine] of the last range reported by TTS.
     */
    val spokenLength: Int get() = spokenLengthState.intValue

    /**
     * Number of nickname announcements requested through [announceNickname].
     */
    val noticeCount: Int get() = noticeCountState.intValue

    /**
     * Sets [mood] to [value].
     */
    private fun setMood(value: BaristaMood) {
        moodState.value = value
    }

    /**
     * Sets [currentWord] to [value].
     */
    private fun setCurrentWord(value: String?) {
        currentWordState.value = value
    }

    /**
     * Sets [wordIndex] to [value].
     */
    private fun setWordIndex(value: Int) {
        wordIndexState.intValue = value
    }

    /**
     * Sets [currentLine] to [value].
     */
    private fun setCurrentLine(value: String?) {
        currentLineState.value = value
    }

    /**
     * Sets [spokenLength] to [value].
     */
    private fun setSpokenLength(value: Int) {
        spokenLengthState.intValue = value
    }

    /**
     * Sets [noticeCount] to [value].
     */
    private fun setNoticeCount(value: Int) {
        noticeCountState.intValue = value
    }

    /**
     * Sets [isSpeaking] to [value].
     */
    private fun setSpeaking(value: Boolean) {
        speakingState.value = value
    }
    @JvmField internal var tts: TextToSpeech? = null
    private var engineName: String? = null
    private var ttsInitialized = false
    /**
     * Work deferred until the engine reports it is initialized. It is cleared by cancel().
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * Stamped into utterance ids, so callbacks from an earlier, cancelled narration fail the
     * session check.
     */
    @JvmField internal var sessionCounter = 0
    private var warmupId: String? = null
    private var warmupCounter = 0
    /**
     * True while narration has paused music that reset() must resume.
     */
    private var resumeMedia = false
    private var pendingRunnable: Runnable? = null

    /** The narration waiting to start (a delayed announcement or work held until the engine is up), or null. */
    val pending: Any? get() = pendingRunnable ?: pendingAction

    /**
     * If the TTS engine's default engine no longer matches [engineName], shuts the
     * engine down and marks it as not initialized.
     *
     * @return `true` if the engine is initialized and can be used right away
     */
    fun checkTtsEngine(): Boolean {
        // A changed default engine leaves the old instance bound to the previous one. Shutting it
        // down makes the caller create a fresh instance.
        if (ttsInitialized && tts?.defaultEngine != engineName) {
            tts?.shutdown()
            tts = null
            ttsInitialized = false
        }
        return ttsInitialized
    }

    /**
     * Handles the engine's init status on the main looper: on success records the engine, hooks up
     * the progress listener and runs the held work; otherwise drops the engine and the held work
     * and resets the speaking state.
     */
    fun onEngineInit(status: Int) {
        val engine = tts ?: return
        if (status == TextToSpeech.SUCCESS) {
            ttsInitialized = true
            engineName = engine.defaultEngine
            engine.setOnUtteranceProgressListener(BaristaSpeakerProgressListener())
            val action = pendingAction
            pendingAction = null
            action?.invoke()
        } else {
            engine.shutdown()
            tts = null
            pendingAction = null
            warmupId = null
            guideLines = emptyList()
            reset()
        }
    }

    /**
     * Speaks the guide lines of a [BaristaTopic].
     *
     * @param context Context used to resolve localized barista strings and TTS
     * @param topic   The help topic whose lines to speak
     */
    fun speakTopic(context: Context, topic: BaristaTopic) {
        val lines = when (topic) {
            BaristaTopic.HOME -> listOf(
                BaristaLine(2131951882, BaristaMood.HAPPY),
                BaristaLine(2131951883),
                BaristaLine(2131951884, BaristaMood.CURIOUS),
                BaristaLine(2131951885),
                BaristaLine(2131951886),
                BaristaLine(2131951887, BaristaMood.HAPPY)
            )
            BaristaTopic.INFLUENCE_SCORE -> listOf(
                BaristaLine(2131951888),
                BaristaLine(2131951889, BaristaMood.HAPPY),
                BaristaLine(2131951890),
                BaristaLine(2131951891, BaristaMood.CURIOUS),
                BaristaLine(2131951892),
                BaristaLine(2131951893)
            )
            BaristaTopic.RELATIONSHIPS -> listOf(
                BaristaLine(2131951912, BaristaMood.CURIOUS),
                BaristaLine(2131951913),
                BaristaLine(2131951914, BaristaMood.HAPPY),
                BaristaLine(2131951915),
                BaristaLine(2131951916)
            )
            BaristaTopic.COMMUNICATE -> listOf(
                BaristaLine(2131951862),
                BaristaLine(2131951863),
                BaristaLine(2131951864, BaristaMood.CURIOUS),
                BaristaLine(2131951865, BaristaMood.HAPPY),
                BaristaLine(2131951866)
            )
            BaristaTopic.FINDING_PEOPLE -> listOf(
                BaristaLine(2131951877, BaristaMood.HAPPY),
                BaristaLine(2131951878),
                BaristaLine(2131951879, BaristaMood.CURIOUS),
                BaristaLine(2131951880)
            )
            BaristaTopic.INTIMACY -> listOf(
                BaristaLine(2131951894, BaristaMood.HAPPY),
                BaristaLine(2131951895),
                BaristaLine(2131951896, BaristaMood.CURIOUS),
                BaristaLine(2131951897),
                BaristaLine(2131951898),
                BaristaLine(2131951899, BaristaMood.HAPPY)
            )
            BaristaTopic.SQUARE -> listOf(
                BaristaLine(2131951917, BaristaMood.HAPPY),
                BaristaLine(2131951918),
                BaristaLine(2131951919),
                BaristaLine(2131951920),
                BaristaLine(2131951921, BaristaMood.CURIOUS),
                BaristaLine(2131951922),
                BaristaLine(2131951923),
                BaristaLine(2131951924, BaristaMood.HAPPY)
            )
            BaristaTopic.PLANET -> listOf(
                BaristaLine(2131951903),
                BaristaLine(2131951904, BaristaMood.CURIOUS),
                BaristaLine(2131951905),
                BaristaLine(2131951906),
                BaristaLine(2131951907, BaristaMood.HAPPY),
                BaristaLine(2131951908, BaristaMood.HAPPY)
            )
            BaristaTopic.REAL_LIFE_EXPERIENCES -> listOf(
                BaristaLine(2131951909, BaristaMood.HAPPY),
                BaristaLine(2131951910, BaristaMood.CURIOUS),
                BaristaLine(2131951911, BaristaMood.HAPPY)
            )
            BaristaTopic.CHAT -> listOf(
                BaristaLine(2131951857),
                BaristaLine(2131951858, BaristaMood.CURIOUS),
                BaristaLine(2131951859),
                BaristaLine(2131951860, BaristaMood.HAPPY),
                BaristaLine(2131951861, BaristaMood.CURIOUS)
            )
            BaristaTopic.COMPOSER_ELIGIBILITY -> listOf(
                BaristaLine(2131951867, BaristaMood.HAPPY),
                BaristaLine(2131951868),
                BaristaLine(2131951869),
                BaristaLine(2131951870, BaristaMood.CURIOUS),
                BaristaLine(2131951871),
                BaristaLine(2131951872, BaristaMood.HAPPY),
                BaristaLine(2131951873)
            )
            BaristaTopic.TETHERED_EXPERIENCES -> listOf(
                BaristaLine(2131951925, BaristaMood.HAPPY),
                BaristaLine(2131951926),
                BaristaLine(2131951927, BaristaMood.CURIOUS)
            )
            BaristaTopic.CHANNELS -> listOf(
                BaristaLine(2131951853, BaristaMood.HAPPY),
                BaristaLine(2131951854),
                BaristaLine(2131951855, BaristaMood.CURIOUS),
                BaristaLine(2131951856, BaristaMood.HAPPY)
            )
            BaristaTopic.CHANNEL_INTEREST -> listOf(
                BaristaLine(2131951847, BaristaMood.CURIOUS),
                BaristaLine(2131951848),
                BaristaLine(2131951849, BaristaMood.HAPPY),
                BaristaLine(2131951850),
                BaristaLine(2131951851),
                BaristaLine(2131951852, BaristaMood.HAPPY)
            )
            BaristaTopic.PERSONAL_WIKI -> listOf(
                BaristaLine(2131951901, BaristaMood.HAPPY),
                BaristaLine(2131951902, BaristaMood.CURIOUS)
            )
        }
        speak(context, lines)
    }

    /**
     * Starts the TTS engine with a warm-up utterance. Does nothing while utterances
     * or a warm-up are pending, or when touch exploration is enabled.
     *
     * @param context Any context; the application context is retained internally
     */
    fun warmUp(context: Context) {
        val appContext = context.applicationContext
        // Avoids queuing an empty utterance behind narration, and avoids stacking a second
        // warm-up.
        if (activeUtterances.isNotEmpty() || warmupId != null) return
        val a11y = appContext.getSystemService(AccessibilityManager::class.java)
        // With touch exploration on, speak() uses announcements, so no engine is needed.
        if (a11y != null && a11y.isEnabled && a11y.isTouchExplorationEnabled) return
        // A unique id per warm-up keeps a late callback from an older warm-up from clearing a
        // newer one. Its first part is never a session number, so onUtteranceStart ignores it.
        val id = "warmup:${++warmupCounter}"
        warmupId = id
        // Speaks an empty utterance tagged with the warm-up id.
        val action: () -> Unit = { tts?.speak("", TextToSpeech.QUEUE_ADD, null, id) }
        if (checkTtsEngine()) action() else {
            val pre = pendingAction
            // The warm-up runs first, then any action that was already waiting.
            pendingAction = { action(); pre?.invoke() }
            // Creates an engine only when none exists, so one that is still initializing is not
            // replaced.
            if (tts == null) tts = TextToSpeech(appContext, BaristaInitListener(appContext))
        }
    }

    /**
     * Resolves a [BaristaLine]'s string resource to localized text.
     * Uses [Context.getString] with positional format arguments when [BaristaLine.args]
     * is non-empty; otherwise resolves the plain string resource id.
     */
    @JvmStatic
    fun resolveText(line: BaristaLine, context: Context): String =
        if (line.args.isEmpty()) context.getString(line.text)
        else context.getString(line.text, *line.args.toTypedArray())

    /**
     * Speaks a sequence of [BaristaLine] narration lines via TTS after cancelling
     * any current narration.
     *
     * Background music that is playing is paused and resumed once speaking ends.
     * When touch exploration is enabled, the lines are sent as one accessibility
     * announcement instead, and the music is resumed right away.
     *
     * @param context Context used for localized string resolution and TTS engine
     * @param guide   Ordered sequence of narration lines to speak
     */
    fun speak(context: Context, guide: List<BaristaLine>) {
        // Music paused by the previous narration is no longer playing but still counts.
        // resumeMedia is cleared before cancel(), so reset() does not unpause it only for it to be
        // paused again.
        val wasPlaying = resumeMedia.also { resumeMedia = false }
            .let { if (it) true else MediaPlayerManager.shared?.isPlaying == true }
        cancel()
        val appContext = context.applicationContext
        // Nothing to say: give the music back. This also keeps guide.first() below from seeing an
        // empty list.
        if (guide.isEmpty()) {
            if (wasPlaying) {
                val shared = MediaPlayerManager.shared
                // Only music flagged as manually paused is resumed.
                if (shared != null && shared.pauseManually) shared.unpause()
            }
            return
        }
        val a11y = appContext.getSystemService(AccessibilityManager::class.java)
        if (a11y != null && a11y.isEnabled && a11y.isTouchExplorationEnabled) {
            if (wasPlaying) {
                val shared = MediaPlayerManager.shared
                if (shared != null && shared.pauseManually) shared.unpause()
            }
            // Screen reader is on: announce the narration through it instead of TTS.
            val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)
            // All lines go out as one announcement, joined by single spaces.
            event.text.add(guide.joinToString(" ") { resolveText(it, appContext) })
            a11y.sendAccessibilityEvent(event)
            return
        }
        // reset() resumes the music once the last utterance finishes or is cancelled.
        resumeMedia = wasPlaying
        val shared = MediaPlayerManager.shared
        if (shared?.isPlaying == true) {
            shared.pause()
            // The flag tells the unpause checks that this pause may be undone.
            shared.pauseManually = true
        }
        // cancel() already advanced the counter. This session number is taken fresh for the new
        // narration.
        val session = ++sessionCounter
        guideLines = guide
        setSpeaking(true)
        setMood(guide.first().mood ?: BaristaMood.TALKING)
        val action = BaristaSpeakAction(session, appContext)
        // Runs now if the engine is ready. Otherwise it replaces pendingAction, which cancel() has
        // already cleared, including any queued warm-up.
        if (checkTtsEngine()) action() else {
            pendingAction = { action.invoke() }
            if (tts == null) tts = TextToSpeech(appContext, BaristaInitListener(appContext))
        }
    }

    /**
     * Cancels the scheduled nickname announcement, any pending TTS start and any
     * speaking utterances, then resets the speaking state.
     */
    fun cancel() {
        // Drops a nickname announcement that has not fired yet.
        pendingRunnable?.let { handler.removeCallbacks(it) }
        pendingRunnable = null
        // Read before the set is cleared, so stop() is called only when something was in flight.
        val wasSpeaking = activeUtterances.isNotEmpty()
        sessionCounter++
        if (!ttsInitialized) warmupId = null
        pendingAction = null
        activeUtterances.clear()
        utteranceTexts.clear()
        guideLines = emptyList()
        // Exceptions from stop() are ignored, so reset() still runs.
        if (wasSpeaking) { runCatching { tts?.stop() } }
        reset()
    }

    /**
     * Clears the per-line state and resumes music only if narration paused it. mood and wordIndex
     * keep their last values.
     */
    fun reset() {
        if (resumeMedia) {
            resumeMedia = false
            val shared = MediaPlayerManager.shared
            if (shared != null && shared.pauseManually) shared.unpause()
        }
        setSpeaking(false)
        setCurrentWord(null)
        setCurrentLine(null)
        setSpokenLength(0)
    }

    /**
     * Handles a finished, stopped or failed utterance; resets the speaking state
     * once the last active utterance is gone.
     */
    internal fun onUtteranceFinished(utteranceId: String) {
        // A finished warm-up lets warmUp run again.
        if (utteranceId == warmupId) warmupId = null
        // remove() is false for warm-up and stale ids, so only the last active narration line
        // resets the state. Stops and errors arrive here too.
        if (activeUtterances.remove(utteranceId) && activeUtterances.isEmpty()) {
            guideLines = emptyList()
            utteranceTexts.clear()
            reset()
        }
    }

    /**
     * Handles the start of an utterance whose id has the form "session:lineIndex".
     */
    internal fun onUtteranceStart(utteranceId: String) {
        // For example, with session 7 the id "7:2" yields line index 2, while "6:2" or "warmup:3"
        // are ignored.
        val parts = utteranceId.split(':')
            .takeIf { it.size == 2 && it[0] == sessionCounter.toString() }
        val index = parts?.get(1)?.toIntOrNull() ?: return
        if (utteranceId !in activeUtterances) return
        // An index outside guideLines, or a line with a null mood, shows TALKING.
        val line = guideLines.getOrNull(index)
        setMood(line?.mood ?: BaristaMood.TALKING)
        setCurrentLine(utteranceTexts[utteranceId])
        // Each new line starts its progress from zero.
        setSpokenLength(0)
    }

    /**
     * Handles the range of text the engine is about to speak and publishes the
     * word in it.
     */
    internal fun onUtteranceRange(utteranceId: String, start: Int, end: Int) {
        if (utteranceId !in activeUtterances) return
        val text = utteranceTexts[utteranceId] ?: return
        // Ranges outside the text, empty ranges or reversed ranges are ignored.
        if (start < 0 || end > text.length || start >= end) return
        setSpokenLength(end)
        // For "Hello, friend!" with range 7..14, spokenLength becomes 14 and the word becomes
        // "friend". Only the ends are stripped, so "don't" keeps its apostrophe.
        val word = text.substring(start, end).trim { it.isWhitespace() || !it.isLetterOrDigit() }
        // A range of only spaces or punctuation updates the progress but counts no word.
        if (word.isEmpty()) return
        setCurrentWord(word)
        // Only grows, so observers see a change even when the same word repeats.
        setWordIndex(wordIndex + 1)
    }

    /**
     * Schedules a sign-in introduction that greets the user by [nickname] (or without
     * a name when it is blank) and speaks it [delayMillis] later. Cancels any current
     * narration first and warms up the TTS engine.
     */
    fun announceNickname(context: Context, nickname: String, delayMillis: Long) {
        cancel()
        // Counts each request, even one later cancelled before it speaks.
        setNoticeCount(noticeCount + 1)
        // Called after cancel(), so no utterances block it. The engine can start during the delay.
        warmUp(context)
        val appContext = context.applicationContext
        // A blank nickname selects the greeting without a name. Otherwise the trimmed name is its
        // format argument.
        val name = nickname.trim()
        val guide = listOf(
            if (name.isEmpty()) BaristaLine(2131951938, BaristaMood.HAPPY)
            else BaristaLine(2131951937, BaristaMood.HAPPY, listOf(name)),
            BaristaLine(2131951929),
            BaristaLine(2131951930, BaristaMood.CURIOUS),
            BaristaLine(2131951931),
            BaristaLine(2131951932),
            BaristaLine(2131951933, BaristaMood.CURIOUS),
            BaristaLine(2131951934),
            BaristaLine(2131951935, BaristaMood.HAPPY),
            BaristaLine(2131951936, BaristaMood.HAPPY),
            BaristaLine(2131951928, BaristaMood.HAPPY)
        )
        // Captures the application context, not the caller's, for the delayed call.
        val runnable = Runnable { speak(appContext, guide) }
        // Kept so cancel() can remove it before it fires.
        pendingRunnable = runnable
        handler.postDelayed(runnable, delayMillis)
    }
}
