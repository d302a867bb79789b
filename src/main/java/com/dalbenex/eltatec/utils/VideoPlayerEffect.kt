/*
 * Handles one state case on each run. When playback is wanted, the effect is active and no player
 * exists yet, it builds a looping ExoPlayer, prepares it and stores it in playerHolder. When
 * playback is no longer wanted and a player exists, the player goes to releasePlayer. The dispose
 * callback is empty, so leaving the composition does not release the player.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.dalbenex.eltatec.EltaTecApplication

// DisposableEffect body: creates a looping player when playback should start
// and releases it when playback should stop.
class VideoPlayerEffect(
    private val shouldPlay: Boolean,
    private val isActive: Boolean,
    private val playerHolder: MutableState<Player?>,
    private val isPlaying: MutableState<Boolean>,
    private val videoUrl: String,
    private val onRelease: (Player) -> Unit,
    private val lifecycle: Lifecycle,
    private val lifecycleOwner: LifecycleOwner,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // The null check keeps a rerun of the effect from building a second player.
        if (shouldPlay && isActive && playerHolder.value == null) {
            // Nothing here calls play, so the new player is only prepared and isPlaying stays
            // false.
            isPlaying.value = false
            playerHolder.value =
                ExoPlayer
                    .Builder(EltaTecApplication.context)
                    .build()
                    .apply {
                        setMediaItem(MediaItem.fromUri(videoUrl))
                        // REPEAT_MODE_ONE loops the single media item without end.
                        repeatMode = Player.REPEAT_MODE_ONE
                        prepare()
                    }
        } else if (!shouldPlay && isActive && playerHolder.value != null) {
            releasePlayer(playerHolder, onRelease, lifecycle, lifecycleOwner)
            isPlaying.value = false
        }
        return scope.onDispose { }
    }
}
