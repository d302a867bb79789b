/*
 * Draws one channel row as an object that is itself a composable function: an 8dp slot with an
 * optional round dot, a spacing gap, the channel name, then fixed trailing space. Because the
 * class implements `@Composable () -> Unit`, an instance can be passed as slot content and invoked
 * later by the caller.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

internal class OwnChannelSwitcherItemContent(
    private val channel: Channel,
    private val showIndicator: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 8dp box is laid out even when showIndicator is false, so names stay aligned
            // whether or not the dot is shown.
            Box(modifier = Modifier.size(8.dp), contentAlignment = Alignment.TopStart) {
                if (showIndicator) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(
                                FcColors.navigationRibbonIcon,
                                CircleShape,
                            ),
                    )
                }
            }
            Spacer(Modifier.width(FcSpacing.extraLine))
            Text(
                text = channel.channelName,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // This trailing gap is a fixed 40dp, whatever the name's length.
            Spacer(Modifier.width(40.dp))
        }
    }
}
