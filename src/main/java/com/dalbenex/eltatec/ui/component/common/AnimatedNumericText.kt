/*
 * Renders a string containing numbers as a row of separately animated pieces, so that digits
 * entering or leaving slide and fade vertically in the direction the value moved.
 * AnimatedNumericText uses the locale's DecimalFormatSymbols, with isNumericAt finding where
 * number tokens start, to split the text into keyed slots. A LaunchedEffect then diffs those keys
 * against the records held in a remembered registry, hiding, updating or inserting records. Each
 * record renders inside AnimatedVisibility and is dropped from the registry once its exit
 * animation has settled. Digit slots go through AnimatedTextPart and all other slots through
 * StaticTextPart, both ending in a single-line Text.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import java.text.DecimalFormatSymbols
import java.util.LinkedHashMap
import java.util.Locale

/**
 * The text parameter is what is displayed and what accessibility reads. The value is not formatted
 * into the text; it is compared with the previous value only to pick the direction of the motion.
 */
@Composable
@JvmName("AnimatedNumericText_YjqECOQ")
fun AnimatedNumericText(
    text: String,
    value: Double,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    fontFamily: FontFamily? = null,
    textAlign: TextAlign? = null,
    alignment: Alignment = Alignment.Center
) {
    val configuration = LocalConfiguration.current
    // Falls back to the JVM default locale when the configuration's first locale is null, and is
    // recomputed only when the configuration object changes.
    val locale = remember(configuration) {
        configuration.locales[0] ?: Locale.getDefault()
    }
    val decimalFormatSymbols = remember(locale) {
        DecimalFormatSymbols.getInstance(locale)
    }
    // The same digit place must get the same key across updates, because the diff below uses keys
    // to decide which glyphs animate in or out. Non-empty text becomes, in text order, a sequence
    // of literal runs and number tokens.
    val slots = remember(text, decimalFormatSymbols) {
        if (text.isEmpty()) {
            emptyList()
        } else {
            val result = ArrayList<NumericTextSlot>()
            var numberIndex = 0
            var literalRunIndex = 0
            var index = 0
            while (index < text.length) {
                // A number token starts at a digit, or at a sign or separator directly followed by
                // a digit.
                if (isNumericAt(text, index, decimalFormatSymbols)) {
                    val start = index
                    val first = text[start]
                    // A leading sign is taken into the token. After it, digits and any separator
                    // are consumed, so a trailing separator such as the dot in "5." also joins the
                    // token.
                    var end = if (first == decimalFormatSymbols.minusSign || first == '-' || first == '+') {
                        start + 1
                    } else {
                        start
                    }
                    while (end < text.length) {
                        val c = text[end]
                        if (!c.isDigit() &&
                            c != decimalFormatSymbols.decimalSeparator &&
                            c != decimalFormatSymbols.groupingSeparator &&
                            c != '.'
                        ) {
                            break
                        }
                        end++
                    }
                    val token = text.substring(start, end)
                    val decimalSeparator = decimalFormatSymbols.decimalSeparator
                    // The last separator with digits on both sides starts the fraction.
                    val decimalIndex = token.indices.lastOrNull { position ->
                        val c = token[position]
                        (c == decimalSeparator || (c == '.' && c != decimalFormatSymbols.groupingSeparator)) &&
                            token.substring(0, position).any { it.isDigit() } &&
                            token.substring(position + 1).any { it.isDigit() }
                    } ?: -1
                    // In a US locale the token "1,234.56" has decimalIndex 5, integer digits at 0,
                    // 2, 3 and 4, and fraction digits at 6 and 7. In ".5" the dot has no digit
                    // before it, so decimalIndex is -1 and the 5 counts as an integer digit.
                    val integerDigits = token.indices.filter { position ->
                        token[position].isDigit() && (decimalIndex < 0 || position < decimalIndex)
                    }
                    val fractionDigits = token.indices.filter { position ->
                        token[position].isDigit() && decimalIndex >= 0 && position > decimalIndex
                    }
                    // Integer places count from the right, fraction places from the left.
                    val integerPlaces = integerDigits.reversed()
                        .mapIndexed { place, position -> position to place }
                        .toMap()
                    // Going from "999.5" to "1,000.5" keeps integer:0 to integer:2 and fraction:0,
                    // and adds only integer:3 and group:3:0, so only the new leading digit and its
                    // comma animate in.
                    val fractionPlaces = fractionDigits
                        .mapIndexed { place, position -> position to place }
                        .toMap()
                    // Counts how often each digitsAfter value has been used, so two separators at
                    // the same distance from the end still get distinct keys.
                    val groupCounts = LinkedHashMap<Int, Int>()
                    var signIndex = 0
                    var literalIndex = 0
                    // Each character of the token maps to one slot, and only integer and fraction
                    // digits are marked animated.
                    val tokenSlots = token.mapIndexed { position, c ->
                        when {
                            integerPlaces.containsKey(position) ->
                                NumericTextSlot("integer:${integerPlaces.getValue(position)}", c.toString(), true)
                            fractionPlaces.containsKey(position) ->
                                NumericTextSlot("fraction:${fractionPlaces.getValue(position)}", c.toString(), true)
                            // Only the one separator chosen as decimalIndex is keyed as decimal.
                            // Other separators fall through to the group or literal cases.
                            position == decimalIndex ->
                                NumericTextSlot("decimal:0", c.toString(), false)
                            c == decimalFormatSymbols.minusSign || c == '-' || c == '+' -> {
                                val slot = NumericTextSlot("sign:$signIndex", c.toString(), false)
                                signIndex++
                                slot
                            }
                            c == decimalFormatSymbols.groupingSeparator -> {
                                // Group separators are keyed by the number of integer digits after them.
                                val digitsAfter = integerDigits.count { it > position }
                                val occurrence = groupCounts.getOrDefault(digitsAfter, 0)
                                groupCounts[digitsAfter] = occurrence + 1
                                // In "1,234" the comma has three integer digits after it and is
                                // keyed group:3:0, so it keeps its key while the digits to its
                                // left change.
                                NumericTextSlot("group:$digitsAfter:$occurrence", c.toString(), false)
                            }
                            else -> {
                                // Any other character consumed into the token is keyed by its
                                // order among these leftovers. An example is the first dot in
                                // "1.2.3" in a US locale.
                                val slot = NumericTextSlot("literal:$literalIndex", c.toString(), false)
                                literalIndex++
                                slot
                            }
                        }
                    }
                    // Prefixing each key with the number's index keeps the places of different
                    // numbers in the same text apart.
                    result.addAll(
                        tokenSlots.map { slot ->
                            NumericTextSlot("number:$numberIndex:${slot.key}", slot.text, slot.animated)
                        }
                    )
                    numberIndex++
                    index = end
                } else {
                    // A literal run extends to the next position where a number token could start.
                    // It is keyed by its order among all runs in the text.
                    var end = index + 1
                    while (end < text.length && !isNumericAt(text, end, decimalFormatSymbols)) {
                        end++
                    }
                    result.add(NumericTextSlot("literal:$literalRunIndex", text.substring(index, end), false))
                    literalRunIndex++
                    index = end
                }
            }
            result
        }
    }
    // This registry is remembered without keys, so a single one lives as long as this composable
    // stays in composition. It carries records and the last value across text changes, and its
    // starting contents come from the first slots and value.
    val slotRegistry = remember {
        AnimatedNumericSlotRegistry(slots, value)
    }

    LaunchedEffect(slots, value) {
        val records = slotRegistry.records
        // Equal values count as an increase. The stored value is overwritten right after, so the
        // next run compares against this one.
        val direction = if (value >= slotRegistry.value) 1 else -1
        slotRegistry.value = value
        val targetKeys = slots.mapTo(mutableSetOf()) { it.key }

        // Records whose key vanished start their exit, moving the way this change went. They stay
        // in the list until the removal at the end of the row.
        records.forEach { record ->
            if (record.slot.key !in targetKeys) {
                record.direction = direction
                record.visibilityState.targetState = false
            }
        }

        slots.forEachIndexed { targetIndex, target ->
            val existing = records.firstOrNull { it.slot.key == target.key }
            // A key with no record gets a new hidden record. It is placed before the record of the
            // nearest following slot that already has one, or at the end, so the list keeps the
            // text order.
            if (existing == null) {
                val newRecord = AnimatedNumericSlotRecord(
                    initialSlot = target,
                    value = value,
                    initialVisible = false,
                    initialDirection = direction
                )
                // Going from "99" to "100", number:0:integer:2 has no record. The next slot,
                // number:0:integer:1, has a record at index 0, so the new record is inserted at
                // index 0.
                val anchorKey = slots
                    .drop(targetIndex + 1)
                    .firstNotNullOfOrNull { nextSlot ->
                        records.firstOrNull { it.slot.key == nextSlot.key }?.slot?.key
                    }
                val insertIndex = anchorKey
                    ?.let { key -> records.indexOfFirst { it.slot.key == key }.takeIf { it >= 0 } }
                    ?: records.size
                records.add(insertIndex, newRecord)
            } else {
                // A matching key keeps its record and composition. Its content is replaced and its
                // visibility is targeted true, which also turns back a record that was still
                // exiting.
                existing.content = AnimatedNumericSlotContent(
                    slot = target,
                    value = value
                )
                existing.direction = direction
                existing.visibilityState.targetState = true
            }
        }
    }

    // The whole string is exposed once as the container's semantics text, so screen readers get
    // the number as a single phrase.
    val containerModifier = modifier
        .semantics(mergeDescendants = true) {
            this.text = androidx.compose.ui.text.AnnotatedString(text)
        }

    Box(
        modifier = containerModifier,
        contentAlignment = alignment
    ) {
        // The row's width follows glyphs as they expand and shrink, using the same spring as the
        // glyph animations.
        Row(
            modifier = Modifier
                .animateContentSize(
                    animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small)
                )
                // Individual glyphs are hidden from accessibility services.
                .clearAndSetSemantics {},
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Records are drawn instead of the current slots, so exiting glyphs keep rendering
            // until they are removed. key() ties each composition to its slot key, so inserts and
            // removals don't reuse another glyph's state.
            slotRegistry.records.forEach { record ->
                key(record.slot.key) {
                    val visibilityState = record.visibilityState
                    /**
                     * With direction 1 a glyph enters from one full height below and leaves
                     * upward; with -1 both movements are mirrored. Enter expands from the end
                     * edge, and exit shrinks toward it.
                     */
                    AnimatedVisibility(
                        visibleState = visibilityState,
                        enter = expandHorizontally(
                            animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small),
                            expandFrom = Alignment.End
                        ) + slideInVertically(
                            animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small),
                            initialOffsetY = { fullHeight -> fullHeight * record.direction }
                        ) + fadeIn(
                            animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small),
                            initialAlpha = 0f
                        ),
                        exit = shrinkHorizontally(
                            animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small),
                            shrinkTowards = Alignment.End
                        ) + slideOutVertically(
                            animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small),
                            targetOffsetY = { fullHeight -> -fullHeight * record.direction }
                        ) + fadeOut(
                            animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small),
                            targetAlpha = 0f
                        )
                    ) {
                        // Only digit slots use AnimatedTextPart. Signs, separators and literal
                        // runs are drawn static.
                        if (record.slot.animated) {
                            AnimatedTextPart(
                                text = record.slot.text,
                                amount = record.content.value,
                                color = color,
                                style = style,
                                fontFamily = fontFamily,
                                textAlign = textAlign,
                                label = "animatedNumericGlyph"
                            )
                        } else {
                            StaticTextPart(
                                text = record.slot.text,
                                color = color,
                                style = style,
                                fontFamily = fontFamily,
                                textAlign = textAlign
                            )
                        }
                    }

                    /**
                     * Once the exit has settled hidden, the record is removed in a SideEffect,
                     * after this composition is applied, instead of while the records are being
                     * iterated above.
                     */
                    if (record.visibilityState.isIdle && !record.visibilityState.currentState) {
                        SideEffect {
                            slotRegistry.records.remove(record)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Swaps its Text whenever the text changes, with no enter or exit transition. contentKey makes the
 * content depend on the text alone, so a change in amount alone keeps the same content.
 */
@Composable
@JvmName("AnimatedTextPart_ePPWOH0")
fun AnimatedTextPart(
    text: String,
    amount: Double,
    color: Color,
    style: TextStyle,
    fontFamily: FontFamily?,
    textAlign: TextAlign?,
    label: String
) {
    AnimatedContent(
        targetState = AnimatedTextPartState(
            text = text,
            value = amount
        ),
        transitionSpec = {
            EnterTransition.None togetherWith ExitTransition.None
        },
        contentAlignment = Alignment.Center,
        label = label,
        contentKey = AnimatedTextPartState::text
    ) { part ->
        StaticTextPart(
            text = part.text,
            color = color,
            style = style,
            fontFamily = fontFamily,
            textAlign = textAlign
        )
    }
}

/**
 * Draws on a single line with no soft wrap, so each slot keeps its natural width inside the row.
 */
@Composable
@JvmName("StaticTextPart_2cKMElQ")
fun StaticTextPart(
    text: String,
    color: Color,
    style: TextStyle,
    fontFamily: FontFamily?,
    textAlign: TextAlign?
) {
    Text(
        text = text,
        color = color,
        fontFamily = fontFamily,
        textAlign = textAlign,
        maxLines = 1,
        softWrap = false,
        style = style
    )
}

/**
 * Returns true for a digit. A sign, one of the locale's separators or a dot returns true only when
 * the next character is a digit, so one at the last index yields false. The index must be within
 * text.
 */
fun isNumericAt(text: String, index: Int, decimalFormatSymbols: DecimalFormatSymbols): Boolean {
    val c = text[index]
    if (c.isDigit()) return true
    return when (c) {
        decimalFormatSymbols.minusSign,
        '-',
        '+',
        decimalFormatSymbols.decimalSeparator,
        decimalFormatSymbols.groupingSeparator,
        '.' -> text.getOrNull(index + 1)?.isDigit() == true
        else -> false
    }
}
