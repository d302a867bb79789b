/*
 * Computes a blur hash for one file of the upload and sends it as a preview up to three times,
 * each send tagged with a fresh key that records the file's index.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.utils.UploadPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID

internal suspend fun ContentUploadSession.startPreviewUpdates(
    file: File,
    startedGeneration: Long,
    sessionId: String,
    index: Int,
) {
    // A null hash means no preview is sent at all.
    val blurHash = withContext(ioDispatcher) {
        UploadPreview.generateBlurHashForFile(file)
    } ?: return
    // Resend the preview a few times while the session is still current and the file is not finished.
    repeat(3) {
        val snapshot = mediaSnapshots[sessionId]
        if (
            generation != startedGeneration ||
            activeContentUploadSessionId != sessionId ||
            snapshot?.terminal == true ||
            index in stalledIndices
        ) return
        // Each send gets a new random key, so every reply can be traced back to this file index.
        val key = UUID.randomUUID().toString()
        previewIndexByHash[key] = index
        uploadService.sendPreviewUpdate(index, sessionId, blurHash, key)
        // With three sends, the last one comes about 10 seconds after the first.
        delay(5000)
    }
}
