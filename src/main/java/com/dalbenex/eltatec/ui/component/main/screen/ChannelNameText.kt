/*
 * Shows a channel's name as plain Material 3 text, with no styling or modifiers.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalbenex.eltatec.data.model.Channel

@Composable
fun ChannelNameText(channel: Channel) {
    Text(channel.channelName)
}
