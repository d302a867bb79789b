/*
 * Packs three unrelated screen callbacks into one function object whose five generic slots are
 * read differently per kind, so each secondary constructor fixes which argument lands in which
 * slot. Kind 0 runs as a disposable effect: it builds a kind 1 instance with an empty cache,
 * installs it as the conversation's draftFolds check, and on dispose puts back a check that
 * answers null. ConversationSession.monitorTyping then calls kind 1 with draft strings, and layout
 * placement calls kind 2.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.icu.text.BreakIterator
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntSize
import com.eltatec.ui.component.main.screen.AnimatedHomeNotification
import com.eltatec.ui.component.main.screen.HomeNotificationPresentation

/**
 * Callback shared by three screen lambdas, selected by [kind]:
 * 0 installs the draft folding check while the chat screen is shown,
 * 1 is the draft folding check itself,
 * 2 places home notifications inside a layout.
 */
class ChatCallbackLambda private constructor(
    val kind: Int,
    val number: Int,
    val stateOrPlaceables: Any?,
    val ownerOrCache: Any?,
    val measurerOrOffset: Any?,
    val styleOrNotifications: Any?
) : (Any?) -> Any? {

    constructor(
        maxLines: Int,
        containerSize: MutableState<IntSize>,
        cache: LinkedHashMap<String, Boolean>,
        measurer: TextMeasurer,
        style: TextStyle
    ) : this(1, maxLines, containerSize, cache, measurer, style)

    constructor(
        viewModel: ChatViewModel,
        maxLines: Int,
        containerSize: MutableState<IntSize>,
        measurer: TextMeasurer,
        style: TextStyle
    ) : this(0, maxLines, containerSize, viewModel, measurer, style)

    /**
     * Here number carries the x position, and the presentation goes into the owner slot ahead of
     * the scroll offset.
     */
    constructor(
        presentation: HomeNotificationPresentation,
        placeables: ArrayList<Placeable>,
        scrollOffset: MutableFloatState,
        x: Int,
        notifications: List<AnimatedHomeNotification>
    ) : this(2, x, placeables, presentation, scrollOffset, notifications)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? {
        when (kind) {
            0 -> {
                val viewModel = ownerOrCache as ChatViewModel
                val containerSize = stateOrPlaceables as MutableState<IntSize>
                val measurer = measurerOrOffset as TextMeasurer
                val style = styleOrNotifications as TextStyle
                val scope = arg as DisposableEffectScope
                // Each run of the effect starts with an empty cache, which every check made by the
                // installed instance then shares.
                val cache = LinkedHashMap<String, Boolean>()
                viewModel.conversation.draftFolds =
                    ChatCallbackLambda(number, containerSize, cache, measurer, style) as (String) -> Boolean?
                return scope.onDispose {
                    // Restoring the null-answering check makes monitorTyping leave its pending
                    // text unchanged once the screen is gone.
                    viewModel.conversation.draftFolds = { null }
                }
            }
            1 -> {
                val containerSize = stateOrPlaceables as MutableState<IntSize>
                val cache = ownerOrCache as LinkedHashMap<String, Boolean>
                val measurer = measurerOrOffset as TextMeasurer
                val style = styleOrNotifications as TextStyle
                val draft = arg as String
                var folds: Boolean? = null
                // A width of 0 means the container has no measured size yet; that case and a limit
                // of 0 or less both return null, which the caller treats as no answer.
                if (containerSize.value.width > 0) {
                    val limit = number
                    if (limit > 0) {
                        val check = MultiLineCheckCache(cache, measurer, style, limit)
                        val breaks = BreakIterator.getCharacterInstance()
                        breaks.setText(draft)
                        breaks.first()
                        var found = false
                        var graphemes = 0
                        // Counting stops at 65, so long drafts are not walked to the end; it
                        // counts grapheme clusters, so a surrogate pair or a combined emoji counts
                        // once.
                        while (graphemes <= 64 && breaks.next() != BreakIterator.DONE) graphemes++
                        // Only drafts of more than 64 characters are measured, on prefixes doubling in length
                        if (graphemes > 64) {
                            // With a 300-char draft, the checked prefixes end at the first
                            // grapheme boundary after 128, then after 256, then at 300 because 512
                            // exceeds the length; the loop stops at the first prefix the check
                            // accepts.
                            var step = 128
                            while (true) {
                                val end = if (step >= draft.length) {
                                    draft.length
                                } else {
                                    // following returns the next boundary after the index, so a
                                    // prefix never splits a grapheme; minOf keeps the index inside
                                    // the text, and DONE falls back to the full length.
                                    breaks.following(minOf(step, draft.length - 1))
                                        .takeIf { it != BreakIterator.DONE } ?: draft.length
                                }
                                // One accepted prefix makes the whole draft fold; the result is
                                // false only after the full draft has been rejected.
                                if (check(draft.substring(0, end))) {
                                    found = true
                                    break
                                }
                                if (end >= draft.length) break
                                step *= 2
                            }
                        }
                        // Drafts of 64 or fewer graphemes get false without any check.
                        folds = found
                    }
                }
                return folds
            }
            else -> {
                val presentation = ownerOrCache as HomeNotificationPresentation
                val placeables = stateOrPlaceables as ArrayList<Placeable>
                val scrollOffset = measurerOrOffset as MutableFloatState
                val notifications = styleOrNotifications as List<AnimatedHomeNotification>
                val scope = arg as Placeable.PlacementScope
                // The scroll offset is clamped to 0..overflowHeight and then truncated, so 450
                // with an overflow of 300 becomes 300, and -20 becomes 0.
                val offset = scrollOffset.floatValue.coerceIn(0f, presentation.overflowHeight.toFloat()).toInt()
                // Placeables and notifications are paired by index, so notifications must hold at
                // least as many items as placeables; every item uses x = number and is moved up
                // from its lastTop by the offset.
                placeables.forEachIndexed { index, placeable ->
                    val top = notifications[index].lastTop - offset
                    with(scope) { placeable.placeRelative(number, top) }
                }
                return Unit
            }
        }
    }
}
