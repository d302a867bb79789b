/*
 * Coordinates unfolding one long chat message at a time. ChatFold holds Compose-observable keys,
 * flags and two animations shared by every FoldableChatText, and each message reads them to size
 * itself. After toggleRequestedKey changes the request, run either unfolds the requested message
 * or folds the current one back, stepping flags and animations in a fixed order. Each
 * FoldableChatText measures its own text to decide whether it folds, then interpolates its height
 * with stretch while its key matches messageKey.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import kotlin.math.roundToInt

class ChatFold {
    /**
     * Key of the message shown unfolded or mid-animation; set at the start of an unfold and
     * cleared only when a fold finishes or on reset.
     */
    var messageKey by mutableStateOf<String?>(null)
        private set
    /**
     * Key the user asked to unfold; run reads it to choose between unfolding and folding but never
     * clears it.
     */
    var requestedKey by mutableStateOf<String?>(null)
        private set
    /**
     * Bumped on every toggle and reset, so readers observe a change even when the keys end up
     * unchanged.
     */
    var revision by mutableIntStateOf(0)
        private set
    var unfolded by mutableStateOf(false)
        private set
    /**
     * Lifts the six-line limit in FoldableChatText; turned on before stretch grows and off only
     * after stretch has shrunk to 0.
     */
    var showsFullText by mutableStateOf(false)
        private set
    /**
     * Goes from 1 to 0 while a message unfolds and back to 1 as it folds; nothing in this file
     * reads it.
     */
    val others = Animatable(1f)
    /**
     * Unfold progress of the matching message: 0 means six lines, 1 means full height.
     */
    val stretch = Animatable(0f)

    val active: Boolean
        get() = messageKey != null || requestedKey != null

    /**
     * False when nothing is unfolded, so a null messageKey never counts as another key.
     */
    fun hasOtherKey(key: String): Boolean = messageKey != null && messageKey != key

    /**
     * Clears keys and flags at once without animating; others and stretch keep their current
     * values.
     */
    fun reset() {
        requestedKey = null
        messageKey = null
        unfolded = false
        showsFullText = false
        revision += 1
    }

    // Unfolds the requested message if there is one, otherwise folds the current message back.
    suspend fun run(reveal: suspend () -> Unit, onKey: suspend (String) -> Unit) {
        requestedKey?.let { key ->
            messageKey = key
            // The other messages finish fading before the full text is allowed.
            others.animateTo(0f, FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small))
            unfolded = true
            showsFullText = true
            // reveal runs once the full text is allowed but before the height starts to grow.
            reveal()
            stretch.animateTo(
                1f,
                FcMotion.springSpecWithDefaults(FcMotion.Movement.Small, FcMotion.Bounce.Gentle)
            )
            return
        }

        // Captured before the animations so both onKey calls receive the same key.
        val target = messageKey
        unfolded = false
        target?.let { onKey(it) }
        // Height shrinks while the full text is still drawn; maxLines drops to 6 only after the
        // height reaches six lines.
        stretch.animateTo(0f, FcMotion.springSpecWithDefaults(FcMotion.Movement.Small))
        target?.let { onKey(it) }
        showsFullText = false
        others.animateTo(1f, FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small))
        // Cleared last so the message keeps using stretch as its progress until the fold
        // completes.
        messageKey = null
    }

    /**
     * Tapping the requested message again withdraws the request; tapping another one replaces it.
     */
    fun toggleRequestedKey(key: String) {
        requestedKey = if (requestedKey == key) null else key
        revision += 1
    }
}

/**
 * Draws chat text that folds to six lines when longer, with a thin tappable control on its
 * trailing side that calls onToggle.
 */
@Composable
@JvmName("FoldableChatText_sW7UJKQ")
fun FoldableChatText(
    text: String,
    color: Color,
    fold: ChatFold,
    messageKey: String,
    onToggle: () -> Unit
) {
    val textMeasurer = rememberTextMeasurer()
    val style = MaterialTheme.typography.bodyLarge.copy(
        fontSize = 15.sp,
        fontWeight = FcFontWeight.default,
        lineHeight = 22.sp
    )
    // Follows requestedKey, so the label flips as soon as the toggle happens rather than when the
    // animation ends.
    val description = stringResource(
        if (fold.requestedKey == messageKey) R.string.chat_show_less else R.string.chat_show_more
    )
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = FcSpacing.gridSeam)
    ) {
        val density = LocalDensity.current
        val availableWidth = with(density) { maxWidth.roundToPx() }
        val controlWidth = with(density) { 24.dp.roundToPx() }
        val separation = with(density) { 2.dp.roundToPx() }
        // Example: 400 px available, 24 dp at density 2 is 48 px, 2 dp is 4 px, leaving 348 px;
        // never negative.
        val textWidth = (availableWidth - controlWidth - separation).coerceAtLeast(0)
        // This off-screen measure at the narrowed width supplies the line count and both heights
        // used below.
        val layout = textMeasurer.measure(
            text = AnnotatedString(text),
            style = style,
            constraints = Constraints(maxWidth = textWidth)
        )
        // Exactly six lines is not foldable and is drawn at full width with no control.
        val isFoldable = layout.lineCount > 6
        val collapsedHeight = if (isFoldable) {
            // Line indices start at 0, so index 5 is the sixth line and its bottom is the
            // collapsed height.
            layout.getLineBottom(5).roundToInt()
        } else {
            layout.size.height
        }
        // Every other message stays at progress 0 whatever the shared animation is doing.
        val progress = if (fold.messageKey == messageKey) fold.stretch.value else 0f
        val showsFullText = fold.messageKey == messageKey && fold.showsFullText
        Layout(
            modifier = Modifier.clipToBounds(),
            content = {
                Canvas(
                    modifier = Modifier
                        .clickable(onClick = onToggle)
                        .semantics { contentDescription = description },
                    onDraw = {
                        // Fold control: a rule beside the text that brightens as it unfolds
                        val strokeWidth = with(density) { 2.dp.toPx() }
                        drawLine(
                            color = Color.Gray.copy(alpha = 0.4f + 0.6f * progress),
                            start = Offset(size.width / 2f, 0f),
                            end = Offset(size.width / 2f, size.height),
                            strokeWidth = strokeWidth,
                            cap = StrokeCap.Round
                        )
                    }
                )
                SelectionContainer {
                    Text(
                        text = text,
                        color = color,
                        style = style,
                        maxLines = if (isFoldable && !showsFullText) 6 else Int.MAX_VALUE,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        ) { measurables, constraints ->
            val textConstraints = Constraints(maxWidth = if (isFoldable) textWidth else availableWidth)
            // Children come in content order: index 1 is the text, index 0 the control. Foldable
            // text uses textWidth so its line breaks match the earlier measure.
            val textPlaceable = measurables[1].measure(textConstraints)
            // Example: collapsed 132 px and full 220 px at progress 0.5 give 176 px; clipToBounds
            // cuts the text to this height.
            val height = if (isFoldable) {
                val target = layout.size.height.toFloat()
                val collapsed = collapsedHeight.toFloat()
                (collapsed + (target - collapsed) * progress).roundToInt().coerceAtLeast(0)
            } else {
                textPlaceable.height
            }
            // Only foldable text gets a control, sized to the current animated height.
            val controlPlaceable = if (isFoldable) {
                measurables[0].measure(Constraints.fixed(controlWidth, height))
            } else {
                null
            }
            // Width is always the available width, clamped to the incoming constraints.
            layout(
                width = constraints.constrainWidth(availableWidth),
                height = constraints.constrainHeight(height)
            ) {
                textPlaceable.placeRelative(0, 0)
                // The control sits after the text column and gap; placeRelative mirrors it in
                // right-to-left layouts.
                controlPlaceable?.placeRelative(textWidth + separation, 0)
            }
        }
    }
}
