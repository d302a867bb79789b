/*
 * Holds the state of one open conversation: the draft field, the shown messages with their
 * duplicate filter, a queue for the sink, and the typing-preview debounce. beginConversation and
 * reset both advance rtc.generation, which lets a delayed background transition started for an
 * earlier conversation find that it is stale. monitorTyping is a polling loop that turns draft
 * changes into temporary preview messages and drains pendingMessages, handing both to the caller's
 * sink. draftFolds decides whether a long draft becomes an empty preview, and the chat screen
 * swaps in its own check while it is shown.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dalbenex.eltatec.data.model.Message
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import kotlin.collections.ArrayDeque
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ConversationSession {
    var type = 0
    var backgroundJob: Job? = null
    val rtc = ChatSessionGeneration()
    var targetCode = ""
    val text = mutableStateOf(TextFieldValue())
    val messageItems = mutableStateListOf<Message>()
    val messageArrivals = mutableStateMapOf<String, ChatMessageArrival>()
    /**
     * Codes accepted by isNewMessage, kept in insertion order so the oldest can be evicted once
     * maxSeenCodes is exceeded.
     */
    val seenMessageCodes = LinkedHashSet<String>()
    val maxSeenCodes = 1000
    val pendingMessages = ArrayDeque<Message>()
    var onlineState = "IN CONVERSATION"
    var volumeState = ""
    internal val messageItemsSizeLive = MutableLiveData<Int>()
    val messageItemsSize: LiveData<Int> = messageItemsSizeLive

    fun cancelBackgroundTransition() {
        backgroundJob?.cancel()
        backgroundJob = null
    }

    /**
     * A new conversation gets a new generation, so callbacks of the previous one are dropped.
     */
    fun beginConversation(target: String, type: Int, channel: String) {
        targetCode = target
        this.type = type
        rtc.generation += 1L
        rtc.activeChannel = channel
    }

    /**
     * Cancels both jobs before advancing the generation and clearing state; clearing lastSentText
     * means the first preview after a reset is sent even if it equals the last one sent before.
     */
    fun reset() {
        cancelBackgroundTransition()
        cancelTyping()
        rtc.activeChannel = null
        rtc.generation += 1L
        targetCode = ""
        pendingMessages.clear()
        lastTypingText = ""
        lastSentText = ""
        lastSentTime = 0L
        pendingText = null
        text.value = TextFieldValue()
        messageItems.clear()
        seenMessageCodes.clear()
        messageArrivals.clear()
        messageItemsSizeLive.value = 0
    }

    /**
     * Temporary messages and blank codes always count as new. A trimmed code already held by a
     * non-temporary item is rejected. Otherwise add doubles as the duplicate check, and past 1000
     * codes the oldest is dropped, so a long-evicted code can pass again unless its item is still
     * listed.
     */
    fun isNewMessage(message: Message): Boolean {
        if (message.isTemp) return true
        val code = message.message?.messageCode?.trim().orEmpty()
        if (code.isBlank()) return true
        if (messageItems.any { !it.isTemp && it.message?.messageCode?.trim() == code }) return false
        if (!seenMessageCodes.add(code)) return false
        if (seenMessageCodes.size > maxSeenCodes) {
            seenMessageCodes.firstOrNull()?.let { seenMessageCodes.remove(it) }
        }
        return true
    }

    /**
     * Only one transition is pending at a time; one scheduled at generation 5 is skipped if
     * beginConversation or reset moves the generation to 6 during the 2000 ms delay, as long as
     * rtc then reports 5 as not current.
     */
    fun scheduleBackgroundTransition(scope: LifecycleCoroutineScope, onBackground: () -> Unit) {
        cancelBackgroundTransition()
        val generation = rtc.generation
        backgroundJob = scope.launch {
            delay(2000)
            if (rtc.isCurrentGeneration(generation)) onBackground()
        }
    }

    var typingJob: Job? = null

    fun cancelTyping() {
        typingJob?.cancel()
        typingJob = null
    }

    private var lastSentText = ""
    private var pendingText: String? = null
    private var lastSentTime = 0L
    var lastTypingText = ""

    // Tells whether a draft folds; null leaves the pending text unchanged
    var draftFolds: (String) -> Boolean? = { null }

    /**
     * Runs until its coroutine is cancelled and checks every 50 ms; while isTyping returns false
     * nothing reaches the sink, including queued messages.
     */
    suspend fun monitorTyping(
        isTyping: () -> Boolean,
        quoteProvider: () -> UnifiedContentQuote?,
        clock: () -> Long = System::currentTimeMillis,
        sink: (Message, Int) -> Unit
    ) {
        while (coroutineContext.isActive) {
            delay(50)
            if (!isTyping()) continue
            val s = text.value
            // A non-null composition means the keyboard is still composing, so the text is looked
            // at again on a later tick once it settles.
            if (s.composition == null && s.text != lastTypingText) {
                // Blank text skips draftFolds and gives an empty preview through trim; a folding
                // draft also gives an empty one, and any other draft gives the trimmed text. A
                // null answer leaves lastTypingText as it is, so the same text is offered again on
                // the next tick.
                val bulk = if (s.text.isBlank()) false else draftFolds(s.text)
                if (bulk != null) {
                    lastTypingText = s.text
                    pendingText = if (bulk) "" else s.text.trim()
                }
            }
            pendingText?.let { current ->
                val canDebounce = current.isEmpty() || clock() - lastSentTime >= 128
                when {
                    // A preview equal to the last one sent is dropped without calling sink.
                    current == lastSentText -> pendingText = null
                    canDebounce -> {
                        lastSentText = current
                        lastSentTime = clock()
                        pendingText = null
                        sink(Message(current, isTemp = true, quotedUnifiedContent = quoteProvider()), 2)
                    }
                }
            }
            // Queued messages go out in order after the preview; temporary ones use 2, like
            // previews, and the rest use the session type.
            while (pendingMessages.isNotEmpty()) {
                val message = pendingMessages.removeFirst()
                sink(message, if (message.isTemp) 2 else type)
            }
        }
    }
}
