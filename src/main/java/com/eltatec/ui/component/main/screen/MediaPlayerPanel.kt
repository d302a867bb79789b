/*
 * Shows the activity panel's media player page, built from a MediaPlayerManager, together with
 * small stateless pieces: a playlist row, a status lookup, a round control, the now-playing text
 * and the play-state icon. The panel reads the manager's entries and current entry on each
 * composition. It hands them, with colours, the fallback label and the context, to
 * PlaylistItemContent for each row. statusText prefers an entry's failure message, keyed by item
 * id, over the fallback text. The other helpers only draw what their parameters give them.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.ActivityPanelTopControl
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerItem
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerManager
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.utils.OutlinedCircleControl

/**
 * The activity panel's media player page: the manager's playlist, one row an entry
 * (PlaylistItemContent). Back returns to the shop, close to the panel menu; both need the panel
 * to be [locked] open.
 */
@Composable
fun MediaPlayerPanel(
    manager: MediaPlayerManager,
    locked: Boolean,
    onCloseFromShop: () -> Unit,
    onCloseToMenu: () -> Unit,
) {
    // Read here, in composable scope, and handed to each row.
    val context = LocalContext.current
    val entries = manager.entries
    // One string serves as the close control's description and is also passed to every row.
    val untitled = stringResource(R.string.media_player)
    val ink = MaterialTheme.colorScheme.onSurface
    val accent = MaterialTheme.colorScheme.primary
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(FcSpacing.loose),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // locked is checked at tap time against the latest composition's value; while it is
            // unlocked the tap does nothing.
            ActivityPanelTopControl(
                icon = Icons.Rounded.ChevronLeft,
                contentDescription = stringResource(R.string.return_str),
                onClick = { if (locked) onCloseFromShop() },
            )
            ActivityPanelTopControl(
                icon = Icons.Filled.Close,
                contentDescription = untitled,
                alignEnd = true,
                onClick = { if (locked) onCloseToMenu() },
            )
        }
        // weight(1f) gives the list the height left under the top row.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.spacedBy(FcSpacing.tight),
        ) {
            // Keys from entry ids keep each row tied to its entry as the list changes, so ids must
            // be unique. A row renderer is built per item and invoked with the item scope.
            items(count = entries.size, key = { entries[it].id }) { index ->
                PlaylistItemContent(entries, manager.currentEntry, untitled, ink, accent, manager, context)(this, index)
            }
        }
    }
}

/** A row's status: the item's failure message, else [fallback] (its duration). */
internal fun statusText(player: MediaPlayerManager, item: MediaPlayerItem, fallback: String): String =
    player.failures[item.id] ?: fallback

/** One playlist row: the title, in [accent] when selected, over its status. */
@Composable
@JvmName("playbackRow")
internal fun playbackRow(
    title: String,
    status: String,
    selected: Boolean,
    ink: Color,
    accent: Color,
    actionModifier: Modifier = Modifier,
    onSelect: () -> Unit,
) {
    Column(
        modifier = actionModifier
            .fillMaxWidth()
            .clickable(onClick = onSelect)
            .padding(horizontal = FcSpacing.loose),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = title, color = if (selected) accent else ink, style = MaterialTheme.typography.titleMedium)
        // The status always sits at 60% alpha under the title.
        Text(text = status, color = ink.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
    }
}

/** A round control of the panel: [icon] in [tint], [label] read out. */
@Composable
@JvmName("PanelControlButton")
fun PanelControlButton(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) =
    OutlinedCircleControl(icon, label, tint, onClick)

/** The playing item: [title] over [subtitle] in [color], faded while not [playing]. */
@Composable
@JvmName("MediaPlayerContent")
internal fun MediaPlayerContent(title: String, subtitle: String, color: Color, playing: Boolean) {
    Column {
        // The title drops to 60% alpha while paused; the subtitle is always at 60%.
        Text(text = title, color = if (playing) color else color.copy(alpha = 0.6f), style = MaterialTheme.typography.titleMedium)
        Text(text = subtitle, color = color.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
    }
}

/** The play state: a pause icon while [playing], else a play icon, in [color]. */
@Composable
@JvmName("MediaPlayerState")
internal fun MediaPlayerState(playing: Boolean, color: Color) {
    // There is no content description, so accessibility services do not announce this icon.
    Icon(imageVector = if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, contentDescription = null, tint = color)
}
