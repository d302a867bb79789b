/*
 * Renders a card that shows a location-off icon followed by a message. The icon is placed inside
 * the text as an inline placeholder, so it wraps and aligns with the message rather than sitting
 * in its own row. When actionEnabled is false the card looks the same but has no click handler.
 * The caller's modifier is the start of the card's modifier chain, so the caller's sizing and
 * placement apply to the card itself.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LocationOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import com.dalbenex.eltatec.ui.component.theme.textStyle

@Composable
public fun LocationAccessPrompt(
    message: String,
    onCtaClick: () -> Unit,
    actionEnabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // The icon box is square because this one font size sets both the placeholder's width and
    // height. For a small style of 12.sp the box is 12.sp by 12.sp, and since it is in sp it
    // scales with the user's font scale as the text does.
    val iconSize = FcTextStyle.SMALL.textStyle().fontSize
    val tint = FcColors.onSurface
    // This id must match the key used in inlineContent below. If the two differ, the span is not
    // replaced by the icon.
    val iconId: String = "icon"
    val builder: AnnotatedString.Builder = AnnotatedString.Builder()
    // The icon span comes first and "[icon]" is its alternate text. The space after it separates
    // the icon from the first word of the message.
    builder.appendInlineContent(iconId, "[icon]")
    builder.append(" ")
    builder.append(message)
    val text: AnnotatedString = builder.toAnnotatedString()
    // The icon is laid out inline with the text, sized to the small font
    val inlineContent: Map<String, InlineTextContent> = mapOf(
        iconId to InlineTextContent(
            Placeholder(iconSize, iconSize, PlaceholderVerticalAlign.Center)
        ) {
            // A null contentDescription means the icon is not announced on its own. The small top
            // padding moves the glyph down inside its vertically centered placeholder.
            Icon(
                imageVector = Icons.Rounded.LocationOff,
                contentDescription = null,
                modifier = Modifier.padding(top = FcSpacing.gridSeam),
                tint = tint
            )
        }
    )
    // Taps only trigger the action when enabled, without an indication
    val clickModifier: Modifier = if (actionEnabled) {
        // The interaction source is remembered so the same instance is kept across recompositions.
        val interactionSource: MutableInteractionSource = remember { MutableInteractionSource() }
        modifier.clickable(interactionSource = interactionSource, indication = null, onClick = onCtaClick)
    } else modifier
    // The shadow comes from shadowBehind with the same squircle shape as the card. Because the
    // card's own elevation is zero, that shadow is the only one, and its outline follows the
    // card's edge.
    Card(
        modifier = clickModifier.shadowBehind(FcShadows.layer2, createSquircleShape(FcRadii.card)),
        shape = createSquircleShape(FcRadii.card),
        colors = CardDefaults.cardColors(containerColor = FcColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        // bodySmall is copied so the text takes the same tint as the icon and the app's default
        // weight, while keeping the theme's other values.
        val style: TextStyle = MaterialTheme.typography.bodySmall.copy(
            color = tint,
            fontWeight = FcFontWeight.default
        )
        // The inlineContent map is what turns the "icon" span into the Icon composable. The
        // padding is the same on all four sides.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = FcSpacing.tight, vertical = FcSpacing.tight),
            textAlign = TextAlign.Start,
            inlineContent = inlineContent,
            style = style
        )
    }
}
