package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.DpOffset
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.utils.FcText

/**
 * The composer's channel menu: one item per channel, which hands its code to [onOpenSquareDetail],
 * then the item that opens the channel selector, which runs [onSelected]. Every item closes the menu.
 */
@Composable
@JvmName("ChannelMenuPopup")
internal fun ChannelMenuPopup(
    expanded: Boolean,
    channels: List<Channel>,
    onDismissRequest: () -> Unit,
    onOpenSquareDetail: (String) -> Unit,
    onSelected: () -> Any?,
    offset: DpOffset = DpOffset.Zero,
) {
    FcDropdownMenu(expanded = expanded, onDismissRequest = onDismissRequest, offset = offset) {
        channels.forEach { channel ->
            FcDropdownMenuItem(
                text = { FcText(text = channel.channelName) },
                onClick = {
                    onDismissRequest()
                    onOpenSquareDetail(channel.channelCode)
                },
            )
        }
        FcDropdownMenuItem(
            text = { FcText(text = stringResource(R.string.select_channels)) },
            onClick = {
                onDismissRequest()
                onSelected()
            },
        )
    }
}
