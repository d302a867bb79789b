/*
 * A Compose effect result that hands its stored player state, callback, lifecycle and owner to
 * releasePlayer when the effect is disposed.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerReleaseDispose(
    private val state: MutableState<ExoPlayer?>,
    private val function: (ExoPlayer?) -> Unit,
    private val lifecycle: Lifecycle,
    private val owner: LifecycleOwner
) : DisposableEffectResult {
    override fun dispose() {
        // All four arguments are captured at construction, so dispose passes those same instances
        // later.
        releasePlayer(state,function,lifecycle,owner)
    }
}
