package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.utils.DynamicLayoutContent
import com.dalbenex.eltatec.utils.DynamicLayoutPresentation

/**
 * One square on the detail page: its dynamic layout when it has one, else its text. A preview
 * draws the layout fixed; the page draws it in full and scrolls, from below [bottomPadding], the
 * header's bottom edge, to its foot clear of the activity panel's visible edge. A tap on a channel
 * in the layout opens that channel through [model].
 */
@Composable
fun SquareView(
    square: Square,
    modifier: Modifier,
    width: Dp,
    isPreviewMode: Boolean,
    bottomPadding: Dp = 0.dp,
    selectedContentCode: String? = null,
    model: MainViewModel? = null,
) {
    Column(
        modifier = modifier
            // A preview is measured at its natural height (unbounded), so only the full view scrolls.
            .then(if (isPreviewMode) Modifier else Modifier.verticalScroll(rememberScrollState()))
            .padding(top = bottomPadding, bottom = if (isPreviewMode) 0.dp else drawerVisibleHeight())
    ) {
        val layout = square.dynamicLayout
        if (layout != null) {
            DynamicLayoutContent(
                layout,
                Modifier.fillMaxWidth(),
                fixedWidth = width.value,
                squareChannelOnclick = { channelCode, _, _, _ -> model?.openSquareChannel(channelCode) },
                nickname = square.sysUserDto.nickname,
                squarePostId = square.id,
                presentation = if (isPreviewMode) DynamicLayoutPresentation.FixedPreview else DynamicLayoutPresentation.FullContent,
                isActive = selectedContentCode == null || selectedContentCode == square.contentCode,
            )
        } else {
            SquarePlainText(square.textContent)
        }
    }
}
