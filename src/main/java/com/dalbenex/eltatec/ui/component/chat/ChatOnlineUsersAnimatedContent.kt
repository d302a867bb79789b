/*
 * Draws a thin light-gray divider and, beneath it, a horizontally scrolling strip of the other
 * group members, stacked top-start in a Column. One scroll-transition viewport is remembered here
 * and handed to both ScrollTransitionContainer and ChatOnlineUsersRowContent, so the container and
 * every member column work against the same viewport object.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.ui.component.common.ScrollTransitionContainer
import com.dalbenex.eltatec.ui.component.common.rememberVerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.data.model.User

internal class ChatOnlineUsersAnimatedContent(
    private val state: ChatPresentationState,
    private val user: User
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) = Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The canvas is 2dp tall and the stroke width equals its height, drawn through the
        // vertical centre, so the line fills the whole canvas.
        Canvas(
            modifier = Modifier
                .padding(vertical = FcSpacing.tight)
                .fillMaxWidth()
                .height(2.dp)
        ) {
            // Section divider line
            drawLine(
                color = Color.LightGray,
                start = Offset(0f, center.y),
                end = Offset(size.width, center.y),
                strokeWidth = size.height
            )
        }
        val avatarSize: Dp = scaledDimension(40.dp)
        // Remembered so the same viewport survives recomposition while being shared with the
        // member columns.
        val scrollTransitionViewport = rememberVerticalScrollTransitionViewport()

        // The extra 15dp matches what each member column puts under its avatar, a 5dp spacer plus
        // a 10dp dot or blank. For example, a 40dp avatar gives a 55dp strip.
        ScrollTransitionContainer(
            viewport = scrollTransitionViewport,
            modifier = Modifier
                .fillMaxWidth()
                .height(15.dp + avatarSize),
            scrollOrientation = Orientation.Horizontal,
            content = { scrollModifier, scrollPadding ->
                ChatOnlineUsersRowContent(state, user, scrollTransitionViewport)(scrollModifier, scrollPadding)
            }
        )
    }
}
