/*
 * A Compose effect result that detaches the given PlayerListener from its ExoPlayer when the
 * effect is disposed.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerRemoveListenerDispose(
    private val player: ExoPlayer,
    private val listener: PlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
