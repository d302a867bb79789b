/*
 * Renders a DynamicLayout inside a BoxWithConstraints scope. The box's maxWidth becomes the fixed
 * width, and getMinHeight derives the fixed height from that width. A remembered play-URL state is
 * passed down together with a setter, so DynamicLayoutContent can switch the playing video.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.utils.DynamicLayoutContent
import com.dalbenex.eltatec.utils.findVideoUrl
import com.dalbenex.eltatec.utils.getMinHeight
import com.dalbenex.eltatec.utils.rememberPlayUrlState

internal class ExperienceDetailLayoutContent(
    private val layout: DynamicLayout,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        val contentWidth: Dp = boxScope.maxWidth
        // The width is passed on as a plain Float of dp units (Dp.value), so the minimum height
        // here is a plain Float too, not a Dp.
        val minHeight: Float = getMinHeight(layout, contentWidth.value)
        // Starts from the layout's video URL; DynamicLayoutContent replaces it through
        // updatePlayUrl.
        val playUrlState: MutableState<String> = rememberPlayUrlState(layout.findVideoUrl())
        val fillMaxWidth: Modifier = Modifier.fillMaxWidth()
        // Reading value here subscribes this composable to the state, so a write through
        // updatePlayUrl recomposes it with the new URL.
        val playUrl: String = playUrlState.value
        DynamicLayoutContent(
            layout,
            fillMaxWidth,
            fixedWidth = contentWidth.value,
            fixedHeight = minHeight,
            playUrl = playUrl,
            updatePlayUrl = { playUrlState.value = it },

        )
    }
}
