/*
 * Lays out a storyline entry as a vertical stack of up to three texts: an optional kicker, the
 * title and an optional placeholder. Items are start-aligned and spaced by half of
 * FcSpacing.extraLine.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.style.TextOverflow
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.fontFamilySimplifedChinese
import com.dalbenex.eltatec.ui.component.theme.textStyle

@Composable
internal fun StorylineTextContent(
    kicker: String?,
    title: AnnotatedString,
    modifier: Modifier = Modifier,
    titleModifier: Modifier = Modifier,
    placeholder: String? = null,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(FcSpacing.extraLine / 2),
        horizontalAlignment = Alignment.Start,
    ) {
        // A null, empty or whitespace-only kicker takes no space at all. A shown kicker is cut to
        // one line with an ellipsis.
        if (!kicker.isNullOrBlank()) {
            Text(
                text = kicker,
                style = FcTextStyle.SMALL.textStyle().copy(
                    fontWeight = FcFontWeight.medium,
                    fontFamily = fontFamilySimplifedChinese,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
                color = FcColors.onBackground.copy(alpha = 0.5f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // The title has no line limit or overflow rule, so long titles wrap freely. It takes its
        // own modifier, separate from the column's.
        Text(
            text = title,
            style = FcTextStyle.NORMAL.textStyle().copy(
                fontWeight = FcFontWeight.default,
                fontFamily = fontFamilySimplifedChinese,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            color = FcColors.onBackground,
            modifier = titleModifier,
        )

        // Only null hides the placeholder, so an empty string still adds a row and its spacing.
        if (placeholder != null) {
            Text(
                text = placeholder,
                style = FcTextStyle.SMALL.textStyle(),
                color = FcColors.onBackground.copy(alpha = 0.5f),
            )
        }
    }
}
