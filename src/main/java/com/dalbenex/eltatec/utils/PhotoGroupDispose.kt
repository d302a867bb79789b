package com.dalbenex.eltatec.utils

import androidx.compose.runtime.DisposableEffectResult

/**
 * Gives up the playback claim on [url] when the effect leaves, if it was taken ([active]) and is
 * still the active one.
 */
class PhotoGroupDispose(private val url: String?, private val active: Boolean) : DisposableEffectResult {
    override fun dispose() {
        if (active && url != null && VideoPlaybackCoordinator.activeUrl == url) {
            VideoPlaybackCoordinator.setActiveUrl("")
        }
    }
}
