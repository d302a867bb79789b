/*
 * Composes one row of a lazy playlist list for the entry at the given index. It highlights the
 * entry that matches the current entry and builds its status text from player failures or
 * durations. It then expands the current entry into indented rows for each of its parts. Taps on
 * the entry row go to PlaylistEntrySelectAction and taps on a part row go to
 * PlaylistItemSelectAction, each with the same player and context.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerItem
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerManager
import com.dalbenex.eltatec.ui.component.common.media.MediaPlaylistEntry
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

class PlaylistItemContent(
    private val items: List<MediaPlaylistEntry>,
    private val currentEntry: MediaPlaylistEntry?,
    private val untitled: String,
    private val ink: Color,
    private val accent: Color,
    private val player: MediaPlayerManager,
    private val context: Context
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Entries are matched to the current one by id.
        val isCurrent = entry.id == currentEntry?.id
        val children = entry.parts
        with(scope) {
            Column(
                modifier = Modifier.animateItem(),
                verticalArrangement = Arrangement.spacedBy(FcSpacing.extraLine),
                horizontalAlignment = Alignment.Start
            ) {
                // A single-part entry takes its status from statusText for that part, with the
                // entry's formatted duration passed in. An entry with no parts goes to the else
                // branch, finds no failure, and shows its duration.
                val statusText = if (children.size == 1) {
                    statusText(player, children[0], MediaPlayerItem.formatDuration(entry.duration))
                } else {
                    // Show the first failed segment of a bulk entry,
                    // if any; otherwise the entry's duration.
                    children.firstNotNullOfOrNull { player.failures[it.id] }
                        ?: MediaPlayerItem.formatDuration(entry.duration)
                }
                playbackRow(
                    title = entry.title ?: untitled,
                    status = statusText,
                    selected = isCurrent,
                    ink = ink,
                    accent = accent,
                    onSelect = PlaylistEntrySelectAction(context, player, entry)
                )
                // Part rows appear only under the current entry, and only when it has more than
                // one part. A single-part entry is already covered by its own row.
                if (isCurrent && children.size > 1) {
                    children.forEach { child ->
                        val childStatus = statusText(player, child, MediaPlayerItem.formatDuration(child.duration))
                        // Each part row is indented 24dp and is selected when its id equals the
                        // player's current item id.
                        playbackRow(
                            title = child.title ?: untitled,
                            status = childStatus,
                            selected = child.id == player.currentItem?.id,
                            ink = ink,
                            accent = accent,
                            actionModifier = Modifier.padding(start = 24.dp),
                            onSelect = PlaylistItemSelectAction(context, player, child)
                        )
                    }
                }
            }
        }
    }
}
