/*
 * Turns a map snapshotter's style-loading callbacks into a suspending result. A finished load
 * resumes the waiting continuation with the Style, and a failed load resumes it with an
 * IOException carrying the message.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import com.mapbox.maps.SnapshotStyleListener
import com.mapbox.maps.Style
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class PlaybackStyleLoadListener(
    private val continuation: CancellableContinuation<Style>
) : SnapshotStyleListener {
    override fun onDidFinishLoadingStyle(style: Style) {
        // The isActive check skips resuming once the continuation is cancelled or already resumed,
        // since resuming twice would throw.
        if (continuation.isActive) continuation.resume(style)
    }

    override fun onDidFailLoadingStyle(message: String) {
        if (continuation.isActive) {
            continuation.resumeWithException(IOException(message))
        }
    }
}
