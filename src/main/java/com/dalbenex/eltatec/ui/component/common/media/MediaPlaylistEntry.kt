package com.dalbenex.eltatec.ui.component.common.media

/**
 * Items must be non-empty: group, id and title read items[0] and throw on an empty list.
 */
class MediaPlaylistEntry(val items: List<MediaPlayerItem>) {
    /**
     * Only the first item's group is read; the other items' groups are never checked.
     */
    val group: MediaPlayerGroup? get() = items[0].group

    /** Group id, or the first item's id. */
    val id: String get() = group?.id ?: items[0].id

    /** Group title, or the first item's title. */
    val title: String? get() = group?.title ?: items[0].title

    /** Items that are not lead-ins. */
    val parts: List<MediaPlayerItem> get() = items.filterNot { it.isLeadIn }

    /** Sum of the item durations, or null if any item has none. */
    val duration: Double?
        get() = items.fold<MediaPlayerItem, Double?>(0.0) { acc, item ->
            item.duration?.let { if (acc == null) null else acc + it.toDouble() }
        }

    companion object
}
