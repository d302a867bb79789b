/*
 * Shows a post's layout as a clickable preview that is shifted, clipped to rounded corners and
 * filled by the layout's content. HeroDynamicLayoutContent is the entry point from an
 * animated-visibility scope, and showDynamicLayoutPreview does the work. The offsets and radius
 * are in pixels, a tap and a long press go to two separate callbacks, and isActive is passed on to
 * DynamicLayoutContent.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.IntOffset
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.utils.DynamicLayoutContent
import kotlin.math.roundToInt

@Composable
fun AnimatedVisibilityScope.HeroDynamicLayoutContent(
    layout: DynamicLayout,
    radius: Float,
    offsetX: Float,
    offsetY: Float,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit
) {
    // isActive is always true here, so the layout's media may play in this preview.
    showDynamicLayoutPreview(layout, true, radius, offsetX, offsetY, onPrimary, onSecondary)
}

/**
 * A post's layout as a preview: corners rounded by [radius] px and shifted by the offsets (px);
 * a tap runs [onPrimary], a long press [onSecondary]. [isActive] lets its media play.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun showDynamicLayoutPreview(
    layout: DynamicLayout,
    isActive: Boolean,
    radius: Float,
    offsetX: Float,
    offsetY: Float,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit
) {
    Box(
        Modifier
            .offset { IntOffset(offsetX.roundToInt(), offsetY.roundToInt()) }
            .clip(RoundedCornerShape(radius))
            .combinedClickable(onClick = onPrimary, onLongClick = onSecondary)
    ) {
        // The content fills the clipped box and receives the same isActive flag.
        DynamicLayoutContent(layout, Modifier.fillMaxSize(), isActive = isActive)
    }
}
