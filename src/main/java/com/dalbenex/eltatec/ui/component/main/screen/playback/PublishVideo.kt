/*
 * Clears the pending flag on a media store row, but only while the coroutine is active and the
 * caller still owns the account.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

internal suspend fun publishVideo(
    ownsAccount: () -> Boolean,
    resolver: ContentResolver,
    uri: Uri,
) {
    currentCoroutineContext().ensureActive()
    // Losing ownership is raised as a cancellation, so callers handle it like a cancelled job.
    if (!ownsAccount()) throw CancellationException("Playback owner changed")
    val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
    // Exactly one row must change. Any other count throws IllegalStateException.
    check(resolver.update(uri, values, null, null) == 1)
}
