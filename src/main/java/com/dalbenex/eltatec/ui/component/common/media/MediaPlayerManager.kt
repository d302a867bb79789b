package com.dalbenex.eltatec.ui.component.common.media

import android.speech.tts.TextToSpeech
import androidx.annotation.MainThread
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem

/**
 * Drives playable content for a single media player.
 *
 * The player owns playlist state and coordinates between two playback sources:
 * media files (played through the Media3 engine) and speech (rendered to audio, then played
 * through the same engine).
 */
@MainThread
class MediaPlayerManager(
    private val mediaEngine: MediaEngine,
    private val speechRenderer: MediaSpeechRenderer,
    private val failureMessageProvider: () -> String,
) {
    companion object {
        var shared: MediaPlayerManager? = null
            internal set

        /** Stops the shared manager and lets it go (the app went to the background). */
        fun releaseShared() {
            shared?.stopAll()
            (shared?.speechRenderer as? TextToSpeechRenderer)?.let { renderer ->
                renderer.engine?.shutdown()
                renderer.engine = null
                renderer.ready = null
            }
            shared = null
        }

        /** Pauses the shared player if it is playing. */
        fun pauseShared() {
            shared?.takeIf { it.isPlaying }?.let { it.pause() }
        }
    }

    /** Items in playback order. */
    var items: List<MediaPlayerItem> by mutableStateOf(emptyList())
        private set

    /** Id of the item we're on. */
    private var _currentId: String? by mutableStateOf(null)

    /** Every item's failure message, cleared when replayed. Items without one aren't included. */
    var failures: Map<String, String> by mutableStateOf(emptyMap())
        private set

    /** Whether we're in playback mode vs paused mode. */
    private var _isPlaying: Boolean by mutableStateOf(false)

    // Speech items handed to the renderer that haven't finished yet.
    private val pendingSpeech = mutableSetOf<String>()

    /** Called when playback of the current item is started. */
    var onStartPlaying: (() -> Unit)? = null

    private var startIntent: Boolean = false

    /**
     * Assigning these callbacks replaces any earlier handlers, so the last manager built on an
     * engine receives its events.
     */
    init {
        mediaEngine.onEnded = ::itemDidFinish
        mediaEngine.onFailed = ::itemDidFail
        // An interruption only leaves playback mode.
        mediaEngine.onInterrupted = { _isPlaying = false }
    }

    /** Handles the audio rendered for a speech item. */
    internal fun onSpeechResult(item: MediaPlayerItem, result: Result<Pair<String, Double>>) {
        // A result whose id is no longer pending was cancelled or replaced, so it is dropped here,
        // even if the renderer still calls back.
        if (!pendingSpeech.remove(item.id)) return
        // Nothing to do if the render failed and we're not mid-playback on this item.
        val render = result.getOrNull() ?: run {
            // A failed render only counts as a playback failure when the item is current and
            // playing. Otherwise it is ignored, and the item will be rendered again on a later
            // play.
            if (_currentId == item.id && _isPlaying) itemDidFail(result.exceptionOrNull()?.message)
            return
        }
        // Fill in the item's data with the rendered audio; ignore if the playlist has been swapped.
        if (items.none { it.id == item.id }) return
        items = items.map {
            if (it.id == item.id) it.copy(
                                    duration = render.second,
                                    url = render.first,
                                ) else it
        }
        // If this item is playing now and we're waiting on it, start now.
        if (_currentId == item.id && _isPlaying) {
            playCurrent()
        }
    }

    internal fun itemDidFinish() {
        val current = items.indexOfFirst { it.id == _currentId }.takeIf { it >= 0 } ?: return
        mediaEngine.reset()
        // Advance to the next item, or go back to the first one and stop at the end.
        items.getOrNull(current + 1)?.let {
            _currentId = it.id
            playCurrent()
            return
        }
        // After the last item the position returns to the first item and playback stops.
        _currentId = items.firstOrNull()?.id
        _isPlaying = false
    }

    private fun itemDidFail(message: String?) {
        mediaEngine.reset()
        val item = currentItem ?: return
        // A null or blank message falls back to the provider's text.
        failures = failures + (item.id to (message?.takeIf { it.isNotBlank() } ?: failureMessageProvider()))
        // Move on to the next item if still playing.
        val next = items.getOrNull(items.indexOf(item) + 1)
        if (_isPlaying && next != null) {
            _currentId = next.id
            playCurrent()
        } else _isPlaying = false
    }

    /** Set when another part (the Barista narration) paused the player and may resume it with [unpause]. */
    var pauseManually: Boolean = false

    /** Resumes the player that was paused by another part. */
    fun unpause() {
        pauseManually = false
        playCurrent()
    }

    /** Whether the player is actively playing an item. */
    val isPlaying: Boolean get() = _isPlaying

    fun clear() {
        stopAll()
        items = emptyList()
        _currentId = null
        failures = emptyMap()
    }

    fun pause() {
        startIntent = false
        (mediaEngine as ExoMediaEngine).player?.pause()
        _isPlaying = false
    }

    private fun playCurrent() {
        startIntent = false
        currentItem?.let {
            failures = failures - it.id // So a retry doesn't see the old failure.
            // Play audio we already have; rebind if a different item owns the engine.
            if (it.url != null) {
                onStartPlaying?.invoke()
                // Resuming the item already bound to the engine skips setMediaItem and prepare, so
                // playback continues from its position.
                if (mediaEngine.boundId != it.id) {
                    val player = (mediaEngine as ExoMediaEngine).getOrCreatePlayer()
                    mediaEngine.boundId = it.id
                    player.setMediaItem(MediaItem.fromUri(it.url))
                    player.prepare()
                }
                if ((mediaEngine as ExoMediaEngine).boundId != null) {
                    mediaEngine.getOrCreatePlayer().play()
                }
            } else if (it.speech != null) {
                // Nothing to play yet; wait for the rendered audio to arrive.
                onStartPlaying?.invoke()
            }
            // Render the speech items among the current one and the next two.
            _isPlaying = true
            // The render window is the current item and the next two; with the current item at
            // index 5, indices 5, 6 and 7 are considered.
            items.indexOfFirst { it.id == _currentId }.takeIf { it >= 0 }?.let { start ->
                val slice = items.drop(start).take(3)
                val worklist = slice.filter { it.speech != null && it.url == null }
                val keep = worklist.mapTo(mutableSetOf()) { it.id }
                // Cancel pending speech for items outside that range.
                pendingSpeech.filterNot { it in keep }.forEach { stale ->
                    speechRenderer.cancel(stale)
                    pendingSpeech.remove(stale)
                }
                // Render items we haven't started yet.
                worklist.filterNot { it.id in pendingSpeech }.forEach { item ->
                    pendingSpeech.add(item.id)
                    val speech = item.speech!!
                    val renderer = speechRenderer as TextToSpeechRenderer
                    renderer.cancel(item.id)
                    // Each request gets a fresh utterance id, such as "a-1" and then "a-2" for
                    // item "a". A late callback from an older request therefore never matches the
                    // new entry.
                    val utteranceId = item.id + "-" + ++renderer.counter
                    renderer.pendingRequests[utteranceId] =
                        item.id to { result: Result<Pair<String, Double>> -> onSpeechResult(item, result) }
                    val request = { renderer.synthesize(utteranceId, speech) }
                    // With this as the only request, drop the engine if the system default engine changed.
                    if (renderer.ready == true && renderer.pendingRequests.size == 1) {
                        if (renderer.defaultEngine != renderer.engine?.defaultEngine) {
                            renderer.engine?.shutdown()
                            renderer.engine = null
                            // With ready cleared, the code below queues the request and
                            // builds a new engine.
                            renderer.ready = null
                        }
                    }
                    if (renderer.ready == true) {
                        request()
                        return@forEach
                    }
                    // Queue the request until the engine is ready, creating one if needed.
                    renderer.pending.add(request)
                    // An engine already exists and is still starting, so the queued request waits
                    // for that engine instead of creating a second one.
                    if (renderer.engine != null) return@forEach
                    renderer.engine = TextToSpeech(renderer.context) { status -> renderer.onInit(status) }
                }
            }
        }
    }

    /** Inserts a playlist right after the current item or playlist, then plays it. */
    fun playList(list: List<MediaPlayerItem>) {
        val head = list.firstOrNull() ?: return
        val groups = list.mapNotNull { it.group?.id }.toSet()
        // Stop playback of the current entry before it's replaced.
        pause()
        mediaEngine.reset()
        // Figure out where the new items should go.
        val insertAt = currentItem?.let { current ->
            var end = items.indexOf(current)
            if (current.group != null) {
                while (items.getOrNull(end + 1)?.group == current.group) end++
            }
            end + 1
        } ?: items.size
        // Cancel speech for items of the groups being replaced.
        items.filter { groups.contains(it.group?.id) }.forEach { item ->
            speechRenderer.cancel(item.id)
            pendingSpeech.remove(item.id)
        }
        failures = failures - items.filter { groups.contains(it.group?.id) }.map { it.id }
        // Insert new playlist, then the rest of the old playlist (excluding the groups we replaced).
        items =
            items.take(insertAt).filterNot { groups.contains(it.group?.id) } +
                list +
                items.drop(insertAt).filterNot { groups.contains(it.group?.id) }
        _currentId = head.id
        // Play the first new item.
        playCurrent()
    }

    /** Tap play/pause on an item row, single items or the whole playlist. */
    fun toggleItem(item: MediaPlayerItem) {
        // Tapping the current item just toggles play/pause.
        if (item.id == _currentId) {
            if (_isPlaying) pause()
            else playCurrent()
            return
        }
        // Jump to the tapped item and start from there.
        pause()
        _currentId = item.id
        playCurrent()
    }

    fun toggleEntry(entry: MediaPlaylistEntry) {
        if (entry.items.any { it.id == _currentId }) {
            if (_isPlaying) pause()
            else playCurrent()
            return
        }
        // The entry must have at least one item, or this throws. Entries built by the entries
        // getter always do.
        toggleItem(entry.items[0])
    }

    /** Skip forward/back to another playlist or single item; returns false if there is none. */
    fun skipEntries(delta: Int): Boolean {
        val entries = entries
        val current = entries.indexOfFirst { it.items.any { i -> i.id == _currentId } }
        // A current index of -1 (nothing current) and an out-of-range target both return false.
        // For example, delta -1 on the first entry returns false.
        val target = entries.getOrNull((current + delta)).takeIf { current >= 0 } ?: return false
        val wasPlaying = _isPlaying
        pause()
        _currentId = target.items[0].id
        // When paused, the skip only moves the position and stays paused.
        if (wasPlaying) playCurrent()
        return true
    }

    /** Stops everything: player, speech queue, and caches of speech. */
    fun stopAll() {
        pause()
        mediaEngine.reset()
        // Cancel pending speech so callbacks don't come back after we clear the lists.
        pendingSpeech.forEach { speechRenderer.cancel(it) }
        pendingSpeech.clear()
        // Rendered speech audio is discarded along with the cache, so those items are rendered
        // again on their next play.
        items = items.map {
            if (it.speech != null && it.url != null) it.copy(
                                        url = null,
                                    ) else it
        }
        val renderer = speechRenderer as TextToSpeechRenderer
        renderer.pendingRequests.clear()
        // An exception from stop is swallowed so the cache is still cleared.
        runCatching { renderer.engine?.stop() }
        // Clearing the cache runs on the renderer's executor, not the main thread.
        renderer.executor.execute { renderer.clearCache() }
    }

    /** The item we're on, if it's still in the list. */
    val currentItem: MediaPlayerItem?
        get() = items.firstOrNull { it.id == _currentId }

    /** The playlist or single item containing the current item. */
    val currentEntry: MediaPlaylistEntry?
        get() = entries.firstOrNull { e -> e.items.any { it.id == _currentId } }

    /** Players show groups as a single entry; items with no group are their own entry. */
    val entries: List<MediaPlaylistEntry>
        get() {
            val runs = mutableListOf<MutableList<MediaPlayerItem>>()
            for (item in items) {
                val last = runs.lastOrNull()
                // Only consecutive items of the same group merge. A group split by other items
                // forms separate entries, and an ungrouped item is always its own entry.
                if (item.group != null && last != null && last.lastOrNull()?.group == item.group) {
                    last += item
                } else {
                    runs += mutableListOf(item)
                }
            }
            return runs.map { MediaPlaylistEntry(it) }
        }

    /** The current item's failure message, if any. */
    val failureMessage: String?
        get() = _currentId?.let { failures[it] }
}
