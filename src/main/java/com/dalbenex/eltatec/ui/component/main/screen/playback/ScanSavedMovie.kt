/*
 * Asks the media scanner to index a saved file as video/mp4. It does this only while the coroutine
 * is active and the caller still owns the account.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import android.content.Context
import android.media.MediaScannerConnection
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun scanSavedMovie(
    ownsAccount: () -> Boolean,
    context: Context,
    output: File,
) {
    currentCoroutineContext().ensureActive()
    // This cancellation leaves saveMovie's published flag false, so the copied file is deleted.
    if (!ownsAccount()) throw CancellationException("Playback owner changed")
    // The completion callback is null, so the scan is started but never awaited.
    MediaScannerConnection.scanFile(
        context,
        arrayOf(output.absolutePath),
        arrayOf("video/mp4"),
        null,
    )
}
