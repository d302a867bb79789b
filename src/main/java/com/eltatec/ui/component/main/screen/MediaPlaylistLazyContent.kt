package com.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerItem
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerManager
import com.dalbenex.eltatec.ui.component.common.media.MediaPlaylistEntry

/** Lazy column content of the media player panel: one row per playlist item. */
class MediaPlaylistLazyContent(
    private val items: List<MediaPlayerItem>,
    private val entry: MediaPlaylistEntry,
    private val panelKey: String,
    private val firstLong: Long,
    private val secondLong: Long,
    private val playerManager: MediaPlayerManager,
    private val context: Context
) : Function1<LazyListScope, Unit> {
    /**
     * Item keys and content types are derived per index from the same list, so rows keep identity
     * when the list changes. The integer is the composable lambda's group key and must stay unique
     * and constant.
     */
    override fun invoke(invoke: LazyListScope) {
        invoke.items(count = items.size, key = MediaPlayerPanelItemKey(MediaPlayerPanelKeyReference, items), contentType = MediaPlayerPanelItemContentType(MediaPlayerPanelContentTypeReference, items), itemContent = composableLambdaInstance(-632812321, true, MediaPlayerPanelItemContent(items, entry, panelKey, firstLong, secondLong, playerManager, context)) as @Composable LazyItemScope.(Int) -> Unit)
    }
}
