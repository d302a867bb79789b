package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.ui.component.common.HdrAsyncImage
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.DynamicLayoutContent
import com.eltatec.ui.component.main.screen.ComposerPreviewKind
import com.eltatec.ui.component.main.screen.findFirstText
import com.eltatec.ui.component.main.screen.toCollapsedPreviewSizing

/**
 * The composer's preview of the post: the author line (its channel part opens the channel menu),
 * then the body as [kind] says, sized by the kind's collapsed sizing unless [expanded]. A pending
 * publication completion ([publicationGeneration]) is dismissed by a tap; otherwise a tap runs
 * [onClick].
 */
@Composable
internal fun ComposerPreview(
    kind: ComposerPreviewKind,
    publicationGeneration: Long?,
    showLoading: Boolean,
    onDismissCompletion: () -> Unit,
    isPlanetRoute: Boolean,
    hasDynamicLayout: Boolean,
    layout: DynamicLayout,
    label: String,
    isVoiceBody: Boolean,
    hint: String,
    subtitle: String,
    avatarImageUrl: String?,
    nickname: String?,
    isTextSubtype: Boolean,
    expanded: Boolean,
    scale: Float,
    cornerRadius: Dp,
    minHeight: Dp,
    onClick: () -> Unit,
    onChannelClick: () -> Unit,
) {
    BoxWithConstraints(
        modifier = Modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                if (publicationGeneration != null) onDismissCompletion() else onClick()
            },
        contentAlignment = Alignment.Center,
    ) {
        val sizing = kind.toCollapsedPreviewSizing()
        val width = if (expanded) maxWidth else sizing.innerWidth(maxWidth.value).dp
        Column(
            modifier = Modifier.width(width).heightIn(min = maxOf(minHeight, sizing.minHeightDp.dp)).clip(RoundedCornerShape(cornerRadius)),
            verticalArrangement = Arrangement.spacedBy(FcSpacing.tight),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = onChannelClick),
                horizontalArrangement = Arrangement.spacedBy(FcSpacing.tight),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HdrAsyncImage(model = avatarImageUrl, contentDescription = null, modifier = Modifier.size(24.dp).clip(CircleShape))
                Text(text = nickname.orEmpty(), style = FcTextStyle.SMALL.textStyle())
                Text(text = subtitle, style = FcTextStyle.SMALL.textStyle())
            }
            when (kind) {
                // A voice body has no drawn layout, so its label stands in for it.
                ComposerPreviewKind.DYNAMIC_LAYOUT -> if (hasDynamicLayout && !isVoiceBody) {
                    DynamicLayoutContent(dynamicLayout = layout, modifier = Modifier.fillMaxWidth(), fixedWidth = width.value)
                } else {
                    Text(text = label, style = FcTextStyle.NORMAL.textStyle())
                }
                ComposerPreviewKind.PLAIN_TEXT -> Text(
                    text = layout.findFirstText() ?: label,
                    style = (if (isTextSubtype) FcTextStyle.BOLD else FcTextStyle.NORMAL).textStyle(),
                )
                ComposerPreviewKind.EMPTY -> Text(text = hint, style = FcTextStyle.SMALL.textStyle())
                ComposerPreviewKind.PLANET -> Text(text = if (isPlanetRoute) label else hint, style = FcTextStyle.NORMAL.textStyle())
            }
        }
        if (showLoading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp).align(Alignment.Center), strokeWidth = 2.dp)
        }
    }
}

/**
 * The footer of the open hero: the composer's status line, [firstText] or [secondText], with a
 * progress ring while a publish or an upload runs; [suffixText] is what accessibility reads.
 */
@Composable
internal fun CreateFooter(
    useFirstText: Boolean,
    firstText: String,
    secondText: String,
    model: MainViewModel,
    suffixText: String,
) {
    showBusyStatus(
        text = if (useFirstText) firstText else secondText,
        busy = model.composerSession.contentPublishing || model.contentUpload.isUploading,
        modifier = Modifier.fillMaxWidth().padding(FcSpacing.loose),
        contentDescription = suffixText,
    )
}
