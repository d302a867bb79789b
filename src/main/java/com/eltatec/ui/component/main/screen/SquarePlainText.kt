/*
 * Shows a post's text in the bold theme style with loose padding, optionally led by an inline
 * voice icon. It also builds a fallback label from a time and a location cell. buildSquareLabel
 * returns any non-blank label unchanged. Otherwise it joins a formatted time and a pin marker with
 * a space, leaving out any part that is empty.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.em
import com.dalbenex.eltatec.data.model.websocket.ContentTime
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.formatRelativeTime
import com.dalbenex.eltatec.utils.formatTimeRange

@Composable
fun SquarePlainText(text: String, presenceHint: Boolean = false) {
    val textStyle = FcTextStyle.BOLD.textStyle()
    val modifier = Modifier.padding(FcSpacing.loose)
    // Without the hint the plain string is shown and the function returns early, so the annotated
    // branch below only runs when presenceHint is true.
    if (!presenceHint) {
        Text(
            text = text,
            modifier = modifier,
            color = FcColors.contentText,
            style = textStyle
        )
        return
    }
    Text(
        text = buildAnnotatedString {
            // The "voiceMark" id must match the key in inlineContent below, or the placeholder is
            // not replaced by the icon.
            appendInlineContent("voiceMark", "[voice]")
            append(' ')
            append(text)
        },
        modifier = modifier,
        color = FcColors.contentText,
        inlineContent = mapOf(
            "voiceMark" to InlineTextContent(
                placeholder = Placeholder(
                    width = 1.1.em,
                    height = 1.em,
                    placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter
                )
            ) {
                // The icon fills a placeholder of 1.1 em by 1 em, centred on the text line, so it
                // scales with the bold text style.
                Icon(
                    imageVector = Icons.Outlined.GraphicEq,
                    contentDescription = "Voice post",
                    tint = FcColors.contentText
                )
            }
        ),
        style = textStyle
    )
}

fun buildSquareLabel(label: String?, time: ContentTime?, h3Cell: String): String {
    if (!label.isNullOrBlank()) return label
    // A point time passes true as the second argument when fuzzLevel is 3 or more, and a missing
    // level counts as 0. A range whose end is not after its start falls back to its start alone. A
    // null time gives an empty part.
    val timePart = when (time) {
        is ContentTime.Point -> formatRelativeTime(time.timestamp.toDouble(), (time.fuzzLevel ?: 0) >= 3)
        is ContentTime.Range -> if (time.endTime > time.startTime) {
            formatTimeRange(time.startTime.toDouble(), time.endTime.toDouble())
        } else {
            formatRelativeTime(time.startTime.toDouble(), false)
        }
        null -> ""
    }.trim()
    // A time text T with a non-blank h3Cell gives "T 📍", an empty time with a non-blank cell gives
    // "📍", and both empty give "".
    return listOfNotNull(timePart.ifEmpty { null }, "📍".takeIf { h3Cell.isNotBlank() }).joinToString(" ")
}
