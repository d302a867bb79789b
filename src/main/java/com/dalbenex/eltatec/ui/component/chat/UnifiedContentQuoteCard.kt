/*
 * Draws a compact chat preview of a quoted content item from its reference state, with a faint
 * vertical bar to the left of a rounded card. Only the Available state yields a quote, and every
 * other state shows an "invalid" label with no click handling and no detail row. For an available
 * quote, the body type picks the title text and the trailing icon, and the creation time appears
 * as relative text.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.dalbenex.eltatec.data.model.UnifiedContentReferenceState
import com.dalbenex.eltatec.ui.component.common.rememberRelativeTimeText
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.pillShape
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.textStyle

@Composable
@JvmName("UnifiedContentQuotePreview_942rkJo")
fun UnifiedContentQuotePreview(
    referenceState: UnifiedContentReferenceState,
    modifier: Modifier = Modifier,
    corner: Dp = FcRadii.panel,
    onClick: (UnifiedContentQuote) -> Unit
) {
    // A safe cast gives null for any state other than Available, and the rest of the function
    // branches on that null.
    val quote = (referenceState as? UnifiedContentReferenceState.Available)?.quote
    val title = when {
        quote == null -> stringResource(R.string.chat_content_invalid)
        // A text body with null or blank text falls through to the invisible-asset label, because
        // "text" is not "dynamic_layout"; for example, bodyType "text" with textContent "  " shows
        // that label.
        quote.bodyType == "text" && !quote.textContent.isNullOrBlank() -> quote.textContent
        quote.bodyType == "dynamic_layout" -> stringResource(R.string.chat_content_dynamic_layout)
        else -> stringResource(R.string.chat_content_invisible_asset)
    }
    
    // The click handler is attached only when a quote exists, so onClick always receives a
    // non-null quote and unavailable references ignore taps.
    val clickableModifier = if (quote != null) {
        modifier.clickable { onClick(quote) }
    } else {
        modifier
    }

    // Minimum intrinsic height gives the row a definite height, so the bar's fillMaxHeight matches
    // the card's height.
    Row(
        modifier = clickableModifier
            .padding(vertical = FcSpacing.gridSeam)
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 极简类似图层相册的竖线贴纸
        Box(
            modifier = Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(Color.White.copy(alpha = 0.0625f), pillShape)
        )
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(16.dp))
        
        // The width is capped at 220dp, and the shadow and background share one squircle shape so
        // the shadow follows the card's outline; the padding comes after the background, so it
        // insets the content inside the surface.
        Column(
            modifier = Modifier
                .widthIn(max = 220.dp)
                .shadowBehind(ChatAppearance.contentShadow, createSquircleShape(corner))
                .background(ChatAppearance.contentPalette.surface, createSquircleShape(corner))
                .padding(horizontal = FcSpacing.tight, vertical = FcSpacing.gridSeam * 2),
            verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam)
        ) {
            // The title is cut to two lines with an ellipsis, so long quoted text cannot grow the
            // card without limit.
            Text(
                text = title,
                modifier = Modifier,
                color = ChatAppearance.contentPalette.onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = textStyle(FcTextStyle.BOLD)
            )
            // Without a quote there is no creation time or body type to show, so the card holds
            // only the invalid label.
            if (quote != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = rememberRelativeTimeText(quote.createTime),
                        color = ChatAppearance.contentPalette.onSurface.copy(alpha = 0.6f),
                        maxLines = 1,
                        style = textStyle(FcTextStyle.SMALL)
                    )
                    // The weighted spacer takes the leftover width of the full-width row, which
                    // pushes the icon to the trailing edge.
                    androidx.compose.foundation.layout.Spacer(modifier = Modifier.weight(1f))
                    // The grid icon marks dynamic layouts and the place icon marks every other
                    // body type, text included; a null content description leaves the icon out of
                    // accessibility services.
                    androidx.compose.material3.Icon(
                        imageVector = if (quote.bodyType == "dynamic_layout") Icons.Outlined.GridView else Icons.Outlined.Place,
                        contentDescription = null,
                        tint = ChatAppearance.contentPalette.onSurface.copy(alpha = 0.6f)
                    )
                }
            }
        }
    }
}
