package com.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.graphics.Color
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerManager
import com.dalbenex.eltatec.ui.component.common.media.MediaPlaylistEntry

/** Lazy column content of the media player panel: one row per playlist item. */
class MediaPlaylistLazyContent(
    private val items: List<MediaPlaylistEntry>,
    private val entry: MediaPlaylistEntry?,
    private val panelKey: String,
    private val ink: Color,
    private val accent: Color,
    private val playerManager: MediaPlayerManager,
    private val context: Context
) : Function1<LazyListScope, Unit> {
    /** Item keys are the entries' ids, so rows keep identity when the list changes. */
    override fun invoke(invoke: LazyListScope) {
        invoke.items(count = items.size, key = { items[it].id }) { index ->
            PlaylistItemContent(items, entry, panelKey, ink, accent, playerManager, context)(this, index)
        }
    }
}
