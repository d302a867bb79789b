/*
 * Chooses which channel page body to compose from the given page index, and passes the same model,
 * padding and channel id to each page it shows.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.ui.component.main.ChannelPageIndex
import com.dalbenex.eltatec.ui.component.main.MainViewModel

@Composable
internal fun ChannelPageContent(
    page: ChannelPageIndex,
    model: MainViewModel,
    contentPadding: Dp,
    channelId: String,
) {
    when (page) {
        ChannelPageIndex.OVERVIEW -> ChannelOverview(
            model,
            contentPadding,
            channelId,
        )

        ChannelPageIndex.POSTS -> ChannelPosts(
            model,
            contentPadding,
            channelId,
        )

        // PLANET composes nothing here, so that page stays blank.
        ChannelPageIndex.PLANET -> Unit
    }
}
